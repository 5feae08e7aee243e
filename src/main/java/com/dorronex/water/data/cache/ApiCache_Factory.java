/*
 * Creates ApiCache objects from a Context and a Json instance. get reads both providers on each
 * call and forwards them to newInstance, which calls the ApiCache constructor.
 */
package com.dorronex.water.data.cache;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.serialization.json.Json;

public final class ApiCache_Factory implements Factory<ApiCache> {
  private final Provider<Context> contextProvider;

  private final Provider<Json> jsonProvider;

  public ApiCache_Factory(Provider<Context> contextProvider, Provider<Json> jsonProvider) {
    this.contextProvider = contextProvider;
    this.jsonProvider = jsonProvider;
  }

  @Override
  public ApiCache get() {
    // No instance is kept, so each call yields a new ApiCache unless the providers themselves
    // share state.
    return newInstance(contextProvider.get(), jsonProvider.get());
  }

  public static ApiCache_Factory create(Provider<Context> contextProvider,
      Provider<Json> jsonProvider) {
    return new ApiCache_Factory(contextProvider, jsonProvider);
  }

  public static ApiCache newInstance(Context context, Json json) {
    return new ApiCache(context, json);
  }
}
