/*
 * A Mapper that casts its input to a List and returns BillingRepository.mapPurchases applied to
 * the owner and that list.
 */
package ru.obmeto.mocklocations.core2016;

import java.util.List;

import mapping.Mapper;

public final class ResultMapper implements Mapper {

  public ResultMapper(BillingRepository owner) { this.owner = owner; }

  @Override
  public final Object map(Object input) {
    return BillingRepository.mapPurchases(owner, (List)input);
  }
  public final BillingRepository owner;
}
