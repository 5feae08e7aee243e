/*
 * A Dagger Factory<Boolean>. get() boxes the boolean returned by
 * PaymentsViewModel_HiltModules.KeyModule.provide(). create() returns one shared instance, which
 * the nested holder class builds on first use.
 */
package com.dorronex.water.ui.payments;

import dagger.internal.Factory;

public final class PaymentsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PaymentsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PaymentsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final PaymentsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PaymentsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
