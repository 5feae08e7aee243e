/*
 * Creates CookieStore objects from a Context and a Json instance. get fetches both from their
 * providers and passes them through newInstance to the CookieStore constructor.
 */
package com.dorronex.water.data.network;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.serialization.json.Json;

public final class CookieStore_Factory implements Factory<CookieStore> {
  private final Provider<Context> contextProvider;

  private final Provider<Json> jsonProvider;

  public CookieStore_Factory(Provider<Context> contextProvider, Provider<Json> jsonProvider) {
    this.contextProvider = contextProvider;
    this.jsonProvider = jsonProvider;
  }

  @Override
  public CookieStore get() {
    // This factory keeps no instance, so a new CookieStore is built on every get unless scoping
    // happens outside this class.
    return newInstance(contextProvider.get(), jsonProvider.get());
  }

  public static CookieStore_Factory create(Provider<Context> contextProvider,
      Provider<Json> jsonProvider) {
    return new CookieStore_Factory(contextProvider, jsonProvider);
  }

  public static CookieStore newInstance(Context context, Json json) {
    return new CookieStore(context, json);
  }
}
