/*
 * Receives the billing library's product-details result through its one-letter callback a, and
 * forwards that result and product list, with the owning BillingRepository, to
 * BillingRepository.ProductDetailsQuery.handleResponse.
 */
package ru.obmeto.mocklocations.core2016;

import java.util.List;

public final class BillingCallback
    implements com.android.billingclient.api.p_2 {
  public BillingCallback(BillingRepository owner) {
    this.owner = owner;
  }

  @Override
  public final void a(com.android.billingclient.api.h_2 billingResult,
                      List productList) {
    BillingRepository.ProductDetailsQuery.handleResponse(owner, billingResult, productList);
  }

  public final BillingRepository owner;

}
