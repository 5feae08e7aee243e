/*
 * Returns the fixed Boolean from KeyModule.provide as a Factory. It shares one instance of itself
 * across callers.
 */
package com.dorronex.water.ui;

import dagger.internal.Factory;

public final class TrackerViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static TrackerViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TrackerViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class is loaded on the first create call, and the JVM initializes it once, so
   * INSTANCE is built only once.
   */
  private static final class InstanceHolder {
    private static final TrackerViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TrackerViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
