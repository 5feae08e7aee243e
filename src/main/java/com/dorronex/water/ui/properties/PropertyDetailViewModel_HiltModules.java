/*
 * Registers PropertyDetailViewModel with Hilt's view-model lookup through two Dagger modules.
 * BindsModule binds the injected view model as a ViewModel in the @HiltViewModelMap map under its
 * class key. KeyModule adds a true entry under the same class key to the key set, so both must
 * name the same class.
 */
package com.dorronex.water.ui.properties;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PropertyDetailViewModel_HiltModules {
  private PropertyDetailViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PropertyDetailViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(PropertyDetailViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PropertyDetailViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Always true: the key set records the class key, not the value.
      return true;
    }
  }
}
