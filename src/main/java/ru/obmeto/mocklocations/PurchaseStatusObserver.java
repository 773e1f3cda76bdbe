package ru.obmeto.mocklocations;

import androidx.lifecycle.Observer;

/**
 * The cast throws ClassCastException if the LiveData emits anything but a Boolean.
 */
public final class PurchaseStatusObserver implements Observer {
    public final PurchaseActivity activity;

    public PurchaseStatusObserver(PurchaseActivity purchaseActivity) {
        this.activity = purchaseActivity;
    }

    @Override
    public final void onChanged(Object p0) {
        PurchaseActivity.handlePurchaseStatus(this.activity, (Boolean) p0);
    }
}
