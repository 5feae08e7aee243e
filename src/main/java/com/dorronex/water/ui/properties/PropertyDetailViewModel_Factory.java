/*
 * Builds PropertyDetailViewModel instances for Dagger. Each get() fetches a WaterRepository and
 * then an EventTracker from the two held providers and hands them to newInstance, which constructs
 * a new view model, so every call yields a fresh instance. create() wraps a pair of providers in a
 * new factory.
 */
package com.dorronex.water.ui.properties;

import com.dorronex.water.data.EventTracker;
import com.dorronex.water.data.WaterRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PropertyDetailViewModel_Factory implements Factory<PropertyDetailViewModel> {
  private final Provider<WaterRepository> repoProvider;

  private final Provider<EventTracker> trackerProvider;

  public PropertyDetailViewModel_Factory(Provider<WaterRepository> repoProvider,
      Provider<EventTracker> trackerProvider) {
    this.repoProvider = repoProvider;
    this.trackerProvider = trackerProvider;
  }

  @Override
  public PropertyDetailViewModel get() {
    // The order of the arguments follows the constructor, repository then tracker.
    return newInstance(repoProvider.get(), trackerProvider.get());
  }

  public static PropertyDetailViewModel_Factory create(Provider<WaterRepository> repoProvider,
      Provider<EventTracker> trackerProvider) {
    return new PropertyDetailViewModel_Factory(repoProvider, trackerProvider);
  }

  /**
   * Static entry point that bypasses the providers: a caller can pass a repository and tracker it
   * already holds.
   */
  public static PropertyDetailViewModel newInstance(WaterRepository repo, EventTracker tracker) {
    return new PropertyDetailViewModel(repo, tracker);
  }
}
