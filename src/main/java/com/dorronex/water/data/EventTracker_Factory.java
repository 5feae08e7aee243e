/*
 * Builds EventTracker objects for Dagger. Each get call pulls a WaterApi and a Context from the
 * stored providers and passes them to the constructor. The static create and newInstance methods
 * let callers either wrap providers or build a tracker straight from values they already hold.
 */
package com.dorronex.water.data;

import android.content.Context;

import com.dorronex.water.data.api.WaterApi;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EventTracker_Factory implements Factory<EventTracker> {
  private final Provider<WaterApi> apiProvider;

  private final Provider<Context> contextProvider;

  public EventTracker_Factory(Provider<WaterApi> apiProvider, Provider<Context> contextProvider) {
    this.apiProvider = apiProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public EventTracker get() {
    // The providers are asked again on every call, so this factory does no caching of its own.
    return newInstance(apiProvider.get(), contextProvider.get());
  }

  public static EventTracker_Factory create(Provider<WaterApi> apiProvider,
      Provider<Context> contextProvider) {
    return new EventTracker_Factory(apiProvider, contextProvider);
  }

  public static EventTracker newInstance(WaterApi api, Context context) {
    return new EventTracker(api, context);
  }
}
