/*
 * Supplies WaterRepository objects by fetching an API client, cookie store, Json instance and
 * response cache from four providers and handing them to the repository constructor. Callers
 * either use create to wrap providers and call get, or call newInstance directly with ready
 * values. Both paths end in the same constructor call.
 */
package com.dorronex.water.data;

import com.dorronex.water.data.api.WaterApi;
import com.dorronex.water.data.cache.ApiCache;
import com.dorronex.water.data.network.CookieStore;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.serialization.json.Json;

public final class WaterRepository_Factory implements Factory<WaterRepository> {
  private final Provider<WaterApi> apiProvider;

  private final Provider<CookieStore> cookiesProvider;

  private final Provider<Json> jsonProvider;

  private final Provider<ApiCache> cacheProvider;

  public WaterRepository_Factory(Provider<WaterApi> apiProvider,
      Provider<CookieStore> cookiesProvider, Provider<Json> jsonProvider,
      Provider<ApiCache> cacheProvider) {
    this.apiProvider = apiProvider;
    this.cookiesProvider = cookiesProvider;
    this.jsonProvider = jsonProvider;
    this.cacheProvider = cacheProvider;
  }

  @Override
  public WaterRepository get() {
    // The arguments go in the constructor's order: api, cookies, json, cache. Swapping two
    // providers of the same type would still compile, so the order here must match newInstance.
    return newInstance(apiProvider.get(), cookiesProvider.get(), jsonProvider.get(), cacheProvider.get());
  }

  public static WaterRepository_Factory create(Provider<WaterApi> apiProvider,
      Provider<CookieStore> cookiesProvider, Provider<Json> jsonProvider,
      Provider<ApiCache> cacheProvider) {
    return new WaterRepository_Factory(apiProvider, cookiesProvider, jsonProvider, cacheProvider);
  }

  public static WaterRepository newInstance(WaterApi api, CookieStore cookies, Json json,
      ApiCache cache) {
    return new WaterRepository(api, cookies, json, cache);
  }
}
