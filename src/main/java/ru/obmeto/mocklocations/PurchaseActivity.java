/*
 * Shows why the full version is offered, starts the store purchase on request and reacts to the
 * billing results. The shared BillingRepository is connected in onCreate, and its two LiveData
 * streams reach the static handlers through observer objects. A successful purchase marks the app
 * bought in Files, announces this with a broadcast inside the app and closes the screen, while a
 * failure shows a toast once.
 */
package ru.obmeto.mocklocations;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.Purchase;

import ru.obmeto.mocklocations.core2016.BillingRepository;

/**
 * Offers the full version. Extra "nameextra" gives the reason: 0 start blocked, 1 buy, 2 xposed
 * trial over, 3 trial over (manual control, playback), 4 time-limited trial over.
 */
public class PurchaseActivity extends AppCompatActivity {
    private BillingRepository billing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        // Without the extra the reason defaults to 1; the value indexes purchase_reasons directly,
        // so it must lie within that array.
        int reason = getIntent().getIntExtra("nameextra", 1);
        String[] reasons = getResources().getStringArray(R.array.purchase_reasons);
        ((TextView) findViewById(R.id.purchase_reason_text)).setText(reasons[reason]);

        billing = BillingRepository.Companion.getInstance(getApplication());
        billing.connect(this);
        // With this activity as owner, results arrive only while the screen is active and the
        // observers are dropped when it is destroyed.
        billing.getPurchaseResult().observe(this, new PurchaseResultObserver(this));
        billing.getPurchaseFailed().observe(this, new PurchaseStatusObserver(this));

        findViewById(R.id.purchase_buy_button).setOnClickListener(v -> billing.launchBillingFlowForPending(this));
        findViewById(R.id.purchase_close_button).setOnClickListener(v -> finish());
    }

    // Only a purchase that BillingRepository accepted arrives here.
    public static void handlePurchase(PurchaseActivity activity, Purchase purchase) {
        // The bought state is stored before the broadcast, so a receiver that reads Files on it
        // already sees the purchase.
        new Files(activity).setPurchaseState(1);
        // setPackage keeps the broadcast inside this app's own package.
        activity.sendBroadcast(new Intent("ru.obmeto.mocklocations.bayapp").setPackage(activity.getPackageName()));
        Toast.makeText(activity, R.string.purchase_done, Toast.LENGTH_LONG).show();
        activity.finish();
    }

    public static void handlePurchaseStatus(PurchaseActivity activity, Boolean failed) {
        if (Boolean.TRUE.equals(failed)) {
            Toast.makeText(activity, R.string.purchase_failed, Toast.LENGTH_LONG).show();
            // Resetting the flag stops LiveData from handing the same failure to a new observer,
            // for example after rotation, and showing the toast again.
            activity.billing.clearPurchaseFailed();
        }
    }
}
