/*
 * Builds PropertiesViewModel instances for Dagger. Each get() pulls a WaterRepository from the
 * held provider and passes it to newInstance, which calls the constructor, so every call returns a
 * new view model. create() wraps a provider in a new factory.
 */
package com.dorronex.water.ui.properties;

import com.dorronex.water.data.WaterRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PropertiesViewModel_Factory implements Factory<PropertiesViewModel> {
  private final Provider<WaterRepository> repoProvider;

  public PropertiesViewModel_Factory(Provider<WaterRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public PropertiesViewModel get() {
    return newInstance(repoProvider.get());
  }

  public static PropertiesViewModel_Factory create(Provider<WaterRepository> repoProvider) {
    return new PropertiesViewModel_Factory(repoProvider);
  }

  /**
   * Static, so a caller holding a repository can build the view model without any provider.
   */
  public static PropertiesViewModel newInstance(WaterRepository repo) {
    return new PropertiesViewModel(repo);
  }
}
