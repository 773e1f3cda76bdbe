/*
 * Opens PurchaseActivity with reason 4 in the nameextra extra and checks that the screen shows
 * entry 4 (counting from zero) of purchase_reasons. It then presses buy with no store connected
 * and checks that the purchase state in Files is not 1.
 */
package ru.obmeto.mocklocations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {
    @Test
    public void showsTheOfferForTheReasonAndBuyingWithoutTheStoreLeavesTheAppUnpaid() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PurchaseActivity.class).putExtra("nameextra", 4);
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();

        TextView reason = activity.findViewById(R.id.purchase_reason_text);
        assertEquals(activity.getResources().getStringArray(R.array.purchase_reasons)[4], reason.getText().toString());

        activity.findViewById(R.id.purchase_buy_button).performClick();
        // Runs the work that the click posted to the main looper before the state is read.
        ShadowLooper.idleMainLooper();
        assertNotEquals(1, new Files(activity).getPurchaseState());
    }
}
