/*
 * Builds UpdateCheckViewModel instances for Dagger. Each get() pulls a WaterRepository from the
 * held provider and passes it to newInstance, so every call returns a new view model. create()
 * wraps a provider in a new factory, and newInstance() builds one directly from a repository.
 */
package com.dorronex.water.ui.components;

import com.dorronex.water.data.WaterRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UpdateCheckViewModel_Factory implements Factory<UpdateCheckViewModel> {
  private final Provider<WaterRepository> repoProvider;

  public UpdateCheckViewModel_Factory(Provider<WaterRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public UpdateCheckViewModel get() {
    return newInstance(repoProvider.get());
  }

  public static UpdateCheckViewModel_Factory create(Provider<WaterRepository> repoProvider) {
    return new UpdateCheckViewModel_Factory(repoProvider);
  }

  public static UpdateCheckViewModel newInstance(WaterRepository repo) {
    return new UpdateCheckViewModel(repo);
  }
}
