/*
 * Supplies the WaterApi by taking a Retrofit from its provider and passing it to NetworkModule's
 * provideWaterApi through the module's INSTANCE, rejecting a null result.
 */
package com.dorronex.water.di;

import com.dorronex.water.data.api.WaterApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideWaterApiFactory implements Factory<WaterApi> {
  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideWaterApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public WaterApi get() {
    return provideWaterApi(retrofitProvider.get());
  }

  public static NetworkModule_ProvideWaterApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideWaterApiFactory(retrofitProvider);
  }

  public static WaterApi provideWaterApi(Retrofit retrofit) {
    // A null return from the module makes checkNotNullFromProvides throw here, so WaterApi users
    // never receive null.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideWaterApi(retrofit));
  }
}
