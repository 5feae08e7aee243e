/*
 * Exposes KeyModule.provide() to Dagger as a Factory<Boolean>; get() and the static provide() both
 * return that module's constant.
 */
package com.dorronex.water.ui.statements;

import dagger.internal.Factory;

public final class StatementsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static StatementsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return StatementsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class delays building the single shared instance until create() first loads it,
   * relying on JVM class initialization.
   */
  private static final class InstanceHolder {
    private static final StatementsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new StatementsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
