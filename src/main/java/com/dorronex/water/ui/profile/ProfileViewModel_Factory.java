/*
 * Builds ProfileViewModel instances for Dagger. Each get() takes a WaterRepository and then an
 * EventTracker from the held providers and passes them to newInstance, which constructs a new view
 * model, so no instance is reused. create() pairs two providers into a new factory.
 */
package com.dorronex.water.ui.profile;

import com.dorronex.water.data.EventTracker;
import com.dorronex.water.data.WaterRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProfileViewModel_Factory implements Factory<ProfileViewModel> {
  private final Provider<WaterRepository> repoProvider;

  private final Provider<EventTracker> trackerProvider;

  public ProfileViewModel_Factory(Provider<WaterRepository> repoProvider,
      Provider<EventTracker> trackerProvider) {
    this.repoProvider = repoProvider;
    this.trackerProvider = trackerProvider;
  }

  @Override
  public ProfileViewModel get() {
    // The providers are read on every get(), so any scoping of the repository or tracker is
    // decided where those providers come from, not here.
    return newInstance(repoProvider.get(), trackerProvider.get());
  }

  public static ProfileViewModel_Factory create(Provider<WaterRepository> repoProvider,
      Provider<EventTracker> trackerProvider) {
    return new ProfileViewModel_Factory(repoProvider, trackerProvider);
  }

  public static ProfileViewModel newInstance(WaterRepository repo, EventTracker tracker) {
    return new ProfileViewModel(repo, tracker);
  }
}
