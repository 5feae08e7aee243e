/*
 * Registers PayoutsViewModel with Hilt's view-model lookup through two Dagger modules. BindsModule
 * maps the injected view model, as a ViewModel, under its class key in the @HiltViewModelMap map.
 * KeyModule puts true under the same key into the key set.
 */
package com.dorronex.water.ui.payouts;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PayoutsViewModel_HiltModules {
  private PayoutsViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PayoutsViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(PayoutsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PayoutsViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Constant true, contributed to the key-set map under PayoutsViewModel's class key.
      return true;
    }
  }
}
