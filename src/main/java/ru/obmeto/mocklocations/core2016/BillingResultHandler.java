/*
 * A single shared instance takes each acknowledgement result from the billing callback a and
 * passes it to BillingRepository.onAcknowledged, keeping no state of its own.
 */
package ru.obmeto.mocklocations.core2016;

public final class BillingResultHandler
    implements com.android.billingclient.api.b_2 {
  public static final BillingResultHandler INSTANCE =
      new BillingResultHandler();

  private BillingResultHandler() {}

  @Override
  public final void a(com.android.billingclient.api.h_2 result) {
    BillingRepository.onAcknowledged(result);
  }
}
