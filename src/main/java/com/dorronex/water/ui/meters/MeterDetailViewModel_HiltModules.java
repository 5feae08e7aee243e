/*
 * Registers MeterDetailViewModel with Hilt's view-model lookup through two Dagger modules.
 * BindsModule binds the injected view model as a ViewModel in the @HiltViewModelMap map under its
 * class key. KeyModule puts true under the same key into the key set, so both keys must match.
 */
package com.dorronex.water.ui.meters;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MeterDetailViewModel_HiltModules {
  private MeterDetailViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(MeterDetailViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(MeterDetailViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(MeterDetailViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
