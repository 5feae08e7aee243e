/*
 * Builds MeterDetailViewModel instances for Dagger. Each get() pulls a WaterRepository and then an
 * EventTracker from the two held providers and hands them to newInstance, which calls the
 * constructor, so every call yields a new view model. create() wraps a pair of providers in a new
 * factory.
 */
package com.dorronex.water.ui.meters;

import com.dorronex.water.data.EventTracker;
import com.dorronex.water.data.WaterRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MeterDetailViewModel_Factory implements Factory<MeterDetailViewModel> {
  private final Provider<WaterRepository> repoProvider;

  private final Provider<EventTracker> trackerProvider;

  public MeterDetailViewModel_Factory(Provider<WaterRepository> repoProvider,
      Provider<EventTracker> trackerProvider) {
    this.repoProvider = repoProvider;
    this.trackerProvider = trackerProvider;
  }

  @Override
  public MeterDetailViewModel get() {
    // The arguments go in the order the constructor takes them, repository first and tracker
    // second; swapping the providers would not compile.
    return newInstance(repoProvider.get(), trackerProvider.get());
  }

  public static MeterDetailViewModel_Factory create(Provider<WaterRepository> repoProvider,
      Provider<EventTracker> trackerProvider) {
    return new MeterDetailViewModel_Factory(repoProvider, trackerProvider);
  }

  public static MeterDetailViewModel newInstance(WaterRepository repo, EventTracker tracker) {
    return new MeterDetailViewModel(repo, tracker);
  }
}
