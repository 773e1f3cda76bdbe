/*
 * Checks two billing paths under Robolectric, where no store service exists. A restore request
 * connects, logs the billing client's "unavailable" message and leaves the stored purchase state
 * at -1. The token validator refuses a purchase when the default settings give no allowed token
 * lengths. The first test depends on the listener never firing, because a callback would overwrite
 * -1 with 1 or 0.
 */
package ru.obmeto.mocklocations.core2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import ru.obmeto.mocklocations.Files;

@RunWith(RobolectricTestRunner.class)
public class BillingRepositoryTest {
    @Test
    public void restorePurchasesAsksTheStoreAndLeavesTheAppUnpaid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Files files = new Files(activity);
        // Verbose logging for this tag lets the client's message reach ShadowLog, which the
        // assertion below searches.
        ShadowLog.setLoggable("BillingClient", Log.VERBOSE);

        // as "restore purchases" does in the screens' menus
        files.setPurchaseState(-1);
        BillingRepository billing = BillingRepository.Companion.getInstance(activity.getApplication());
        billing.connect(activity);
        // Maps the store's answer to the stored state: 1 for the full version, 0 otherwise. With
        // no service it is not called, so -1 survives.
        billing.setPurchaseListener((isFull, purchase) -> files.setPurchaseState(isFull ? 1 : 0));
        // Runs the queued connection work so the failure is logged before the assertions read it.
        ShadowLooper.idleMainLooper();

        assertTrue(ShadowLog.getLogsForTag("BillingClient").stream()
                .anyMatch(log -> log.msg.equals("Billing service unavailable on device.")));
        assertEquals(-1, files.getPurchaseState());
    }

    @Test
    public void aPurchaseIsRefusedWhenNoTokenLengthIsAllowed() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the defaults hold no "allowed_tokens": the list of lengths is empty
        Purchase purchase = new Purchase("{\"productId\":\"ru.obmeto.full_version_app\",\"purchaseToken\":\"abc\"}", "");
        // A three-character token is refused because the allowed list holds no length at all,
        // whatever the token says.
        assertFalse(new PurchaseTokenValidator(activity).isTokenAllowed(purchase));
    }
}
