/*
 * Declares the single hook that injects members into PayoutMessagingService.
 */
package com.dorronex.water.push;

public interface PayoutMessagingService_GeneratedInjector {
  void injectPayoutMessagingService(PayoutMessagingService payoutMessagingService);
}
