/*
 * Fills the repo field of a PayoutMessagingService after the service object already exists.
 * injectMembers fetches a WaterRepository from the provider and hands it to injectRepo.
 */
package com.dorronex.water.push;

import com.dorronex.water.data.WaterRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PayoutMessagingService_MembersInjector implements MembersInjector<PayoutMessagingService> {
  private final Provider<WaterRepository> repoProvider;

  public PayoutMessagingService_MembersInjector(Provider<WaterRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  public static MembersInjector<PayoutMessagingService> create(
      Provider<WaterRepository> repoProvider) {
    return new PayoutMessagingService_MembersInjector(repoProvider);
  }

  @Override
  public void injectMembers(PayoutMessagingService instance) {
    injectRepo(instance, repoProvider.get());
  }

  public static void injectRepo(PayoutMessagingService instance, WaterRepository repo) {
    // This writes the field directly, so repo must not be private. It stays unset until
    // injectMembers runs.
    instance.repo = repo;
  }
}
