/*
 * Builds TrackerViewModel objects. get asks the stored provider for an EventTracker and passes it
 * through newInstance to the view model's constructor.
 */
package com.dorronex.water.ui;

import com.dorronex.water.data.EventTracker;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TrackerViewModel_Factory implements Factory<TrackerViewModel> {
  private final Provider<EventTracker> trackerProvider;

  public TrackerViewModel_Factory(Provider<EventTracker> trackerProvider) {
    this.trackerProvider = trackerProvider;
  }

  @Override
  public TrackerViewModel get() {
    // A new view model comes back on every call, since nothing is cached here.
    return newInstance(trackerProvider.get());
  }

  public static TrackerViewModel_Factory create(Provider<EventTracker> trackerProvider) {
    return new TrackerViewModel_Factory(trackerProvider);
  }

  public static TrackerViewModel newInstance(EventTracker tracker) {
    return new TrackerViewModel(tracker);
  }
}
