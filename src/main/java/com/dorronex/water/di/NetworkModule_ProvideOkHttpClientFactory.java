/*
 * Supplies the OkHttpClient by delegating to NetworkModule's provideOkHttpClient. get takes a
 * CookieStore and an HttpLoggingInterceptor from their providers. The static provideOkHttpClient
 * passes them to the module's single INSTANCE, and its result is checked for null before it is
 * returned. Client construction itself lives in NetworkModule, not here.
 */
package com.dorronex.water.di;

import com.dorronex.water.data.network.CookieStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public final class NetworkModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<CookieStore> cookieStoreProvider;

  private final Provider<HttpLoggingInterceptor> loggingProvider;

  public NetworkModule_ProvideOkHttpClientFactory(Provider<CookieStore> cookieStoreProvider,
      Provider<HttpLoggingInterceptor> loggingProvider) {
    this.cookieStoreProvider = cookieStoreProvider;
    this.loggingProvider = loggingProvider;
  }

  @Override
  public OkHttpClient get() {
    return provideOkHttpClient(cookieStoreProvider.get(), loggingProvider.get());
  }

  public static NetworkModule_ProvideOkHttpClientFactory create(
      Provider<CookieStore> cookieStoreProvider, Provider<HttpLoggingInterceptor> loggingProvider) {
    return new NetworkModule_ProvideOkHttpClientFactory(cookieStoreProvider, loggingProvider);
  }

  public static OkHttpClient provideOkHttpClient(CookieStore cookieStore,
      HttpLoggingInterceptor logging) {
    // checkNotNullFromProvides throws if the module method returns null, so a missing client fails
    // at injection time rather than at its first request.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideOkHttpClient(cookieStore, logging));
  }
}
