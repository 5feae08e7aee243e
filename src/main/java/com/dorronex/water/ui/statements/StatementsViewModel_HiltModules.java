/*
 * Registers StatementsViewModel with Hilt through two Dagger modules that use the same lazy class
 * key, so the map entry and the key-set entry match.
 */
package com.dorronex.water.ui.statements;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class StatementsViewModel_HiltModules {
  private StatementsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Puts the injected StatementsViewModel, typed as ViewModel, into the Hilt view model map
     * under its class key.
     */
    @Binds
    @IntoMap
    @LazyClassKey(StatementsViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(StatementsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(StatementsViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The value is a constant; the entry only adds the class key to the key set.
      return true;
    }
  }
}
