/*
 * Builds StatementsViewModel objects for Dagger: get() takes a WaterRepository from the stored
 * provider and passes it to newInstance, which calls the constructor directly.
 */
package com.dorronex.water.ui.statements;

import com.dorronex.water.data.WaterRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class StatementsViewModel_Factory implements Factory<StatementsViewModel> {
  private final Provider<WaterRepository> repoProvider;

  public StatementsViewModel_Factory(Provider<WaterRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public StatementsViewModel get() {
    // Each call builds a new view model, and nothing is cached here; whether the repository is
    // shared depends on the provider.
    return newInstance(repoProvider.get());
  }

  public static StatementsViewModel_Factory create(Provider<WaterRepository> repoProvider) {
    return new StatementsViewModel_Factory(repoProvider);
  }

  public static StatementsViewModel newInstance(WaterRepository repo) {
    return new StatementsViewModel(repo);
  }
}
