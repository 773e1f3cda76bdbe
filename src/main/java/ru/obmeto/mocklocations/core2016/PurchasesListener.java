/*
 * Receives the billing library's purchase update through callback a and hands the result, the
 * purchase list and the owning BillingRepository to BillingRepository.handlePurchases.
 */
package ru.obmeto.mocklocations.core2016;

import java.util.List;

public final class PurchasesListener
    implements com.android.billingclient.api.r_2 {
  public PurchasesListener(BillingRepository owner) {
    this.owner = owner;
  }

  @Override
  public final void a(com.android.billingclient.api.h_2 billingResult,
                      List purchaseList) {
    BillingRepository.handlePurchases(owner, billingResult, purchaseList);
  }

  public final BillingRepository owner;
}
