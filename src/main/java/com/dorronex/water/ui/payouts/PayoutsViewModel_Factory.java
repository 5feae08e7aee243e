/*
 * Builds PayoutsViewModel instances for Dagger. get() asks the held provider for a WaterRepository
 * on every call and constructs a new view model from it through newInstance. create() wraps a
 * provider in a new factory, and newInstance() builds one directly from a repository.
 */
package com.dorronex.water.ui.payouts;

import com.dorronex.water.data.WaterRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PayoutsViewModel_Factory implements Factory<PayoutsViewModel> {
  private final Provider<WaterRepository> repoProvider;

  public PayoutsViewModel_Factory(Provider<WaterRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public PayoutsViewModel get() {
    return newInstance(repoProvider.get());
  }

  public static PayoutsViewModel_Factory create(Provider<WaterRepository> repoProvider) {
    return new PayoutsViewModel_Factory(repoProvider);
  }

  public static PayoutsViewModel newInstance(WaterRepository repo) {
    return new PayoutsViewModel(repo);
  }
}
