/*
 * Registers UpdateCheckViewModel with Hilt's view-model lookup through two Dagger modules.
 * BindsModule puts the view model into the @HiltViewModelMap map under its class key. KeyModule
 * adds a true entry under the same key to the key set, so both maps must use the same class.
 */
package com.dorronex.water.ui.components;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class UpdateCheckViewModel_HiltModules {
  private UpdateCheckViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(UpdateCheckViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(UpdateCheckViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(UpdateCheckViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
