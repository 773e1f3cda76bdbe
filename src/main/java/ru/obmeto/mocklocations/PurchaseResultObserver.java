package ru.obmeto.mocklocations;

import com.android.billingclient.api.Purchase;

import androidx.lifecycle.Observer;

/**
 * The cast throws ClassCastException if the LiveData emits anything but a Purchase.
 */
public final class PurchaseResultObserver implements Observer {
    public final PurchaseActivity activity;

    public PurchaseResultObserver(PurchaseActivity purchaseActivity) {
        this.activity = purchaseActivity;
    }

    @Override
    public final void onChanged(Object p0) {
        PurchaseActivity.handlePurchase(this.activity, (Purchase) p0);
    }
}
