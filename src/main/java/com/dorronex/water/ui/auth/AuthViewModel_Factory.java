/*
 * Builds AuthViewModel objects from a WaterRepository and an EventTracker. get fetches both from
 * their providers and forwards them, in the constructor's order, through newInstance.
 */
package com.dorronex.water.ui.auth;

import com.dorronex.water.data.EventTracker;
import com.dorronex.water.data.WaterRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AuthViewModel_Factory implements Factory<AuthViewModel> {
  private final Provider<WaterRepository> repoProvider;

  private final Provider<EventTracker> trackerProvider;

  public AuthViewModel_Factory(Provider<WaterRepository> repoProvider,
      Provider<EventTracker> trackerProvider) {
    this.repoProvider = repoProvider;
    this.trackerProvider = trackerProvider;
  }

  @Override
  public AuthViewModel get() {
    // The repository comes before the tracker, matching AuthViewModel's constructor. The providers
    // are read on each call.
    return newInstance(repoProvider.get(), trackerProvider.get());
  }

  public static AuthViewModel_Factory create(Provider<WaterRepository> repoProvider,
      Provider<EventTracker> trackerProvider) {
    return new AuthViewModel_Factory(repoProvider, trackerProvider);
  }

  public static AuthViewModel newInstance(WaterRepository repo, EventTracker tracker) {
    return new AuthViewModel(repo, tracker);
  }
}
