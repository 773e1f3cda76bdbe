package ru.obmeto.mocklocations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import ru.obmeto.mocklocations.Files;
import ru.obmeto.mocklocations.PurchaseActivity;
import ru.obmeto.mocklocations.R;
import ru.obmeto.mocklocations.models.FavoritePoint;

@RunWith(RobolectricTestRunner.class)
public class ImportExportActivityTest {

    /** The work runs on Dispatchers.IO and reports on the main looper, with a dialog. */
    private static AlertDialog awaitDialog(AlertDialog previous) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog != previous && dialog.isShowing()
                    && dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                return dialog;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog");
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void anUnpaidUserGetsThePurchaseScreen() {
        ImportExportActivity activity = Robolectric.buildActivity(ImportExportActivity.class).setup().get();

        activity.findViewById(R.id.import_files_button).performClick();

        Intent purchase = shadowOf(activity).getNextStartedActivity();
        assertNotNull(purchase);
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals(1, purchase.getIntExtra("nameextra", -1));
    }
}
