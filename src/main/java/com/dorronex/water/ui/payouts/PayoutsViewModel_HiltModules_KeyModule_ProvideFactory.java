/*
 * Dagger factory that supplies PayoutsViewModel's key-set flag. get() boxes the static provide(),
 * which forwards to KeyModule.provide() and so returns true.
 */
package com.dorronex.water.ui.payouts;

import dagger.internal.Factory;

public final class PayoutsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PayoutsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PayoutsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initializes this holder class, and so builds INSTANCE, only once, on the first
   * create() call.
   */
  private static final class InstanceHolder {
    private static final PayoutsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PayoutsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
