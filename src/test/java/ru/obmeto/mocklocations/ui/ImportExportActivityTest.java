/*
 * Runs the import/export screen under Robolectric while its work runs on a background thread. The
 * helpers alternately idle the main looper and sleep in real time until a result dialog or a
 * condition appears. One test exports a favourite and a route, follows Share to the FileProvider
 * Uri, empties the store and imports the same zip through a faked document picker. The other tests
 * feed a truncated archive, leave the screen during an export, and tap import with no purchase
 * state set.
 */
package ru.obmeto.mocklocations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.obmeto.mocklocations.Files;
import ru.obmeto.mocklocations.PurchaseActivity;
import ru.obmeto.mocklocations.R;
import ru.obmeto.mocklocations.models.FavoritePoint;

@RunWith(RobolectricTestRunner.class)
public class ImportExportActivityTest {

    /** The work runs on Dispatchers.IO and reports on the main looper, with a dialog. */
    private static AlertDialog awaitDialog(AlertDialog previous) throws InterruptedException {
        // Each of the 200 rounds runs 50 ms of looper time and then sleeps 50 ms of real time for
        // the worker, so the wait gives up after roughly 10 s.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // getLatestAlertDialog keeps returning an earlier dialog until a new one is shown, so
            // the caller passes that earlier dialog as previous to skip it.
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // the wait dialog before it has no buttons
            if (dialog != null && dialog != previous && dialog.isShowing()
                    && dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE) {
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
    public void exportThenImportOnAFreshStoreBringsRoutesAndFavouritesBack() throws Exception {
        // Must run before this test's activity asks FileProvider for any Uri.
        clearFileProviderRoots();
        ImportExportActivity activity = Robolectric.buildActivity(ImportExportActivity.class).setup().get();
        Files files = new Files(activity);
        files.setPurchaseState(1); // paid, by the test's own call
        files.saveFavoritePoint(new FavoritePoint("Home", new LatLng(55.75, 37.62), 1L));
        // FileOutputStream does not create missing folders, so the routes folder is made first.
        new File(files.getSavedRoutesPath()).mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(files.getSavedRoutesPath(), "Walk"))) {
            out.write("{\"path\":[]}".getBytes(StandardCharsets.UTF_8));
        }

        activity.findViewById(R.id.export_files_button).performClick();
        // null accepts any showing dialog with a visible positive button; the dialog's message is
        // the zip's file name.
        AlertDialog exported = awaitDialog(null);
        String zipName = message(exported);
        assertTrue(zipName, zipName.endsWith(".zip"));
        // Share hands the zip out through the app's FileProvider
        exported.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started intent is a chooser, and the share intent it wraps sits in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri zip = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("application/zip", share.getType());
        // The authority must match the provider that the later test passes to getUriForFile.
        assertEquals("ru.obmeto.mocklocations.provider", zip.getAuthority());

        // a fresh store, then the same zip picked for import
        files.deleteRecursively(new File(files.getFavoritePointsFolder()));
        files.deleteRecursively(new File(files.getSavedRoutesPath()));
        assertEquals(0, files.getFavoritePoints().size());
        activity.findViewById(R.id.import_files_button).performClick();
        // The import button starts a picker for a result, and its intent is kept so the test can
        // answer it.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // the document picker hands back the shared Uri; its bytes come straight from the zip, because
        // Robolectric's ParcelFileDescriptor cannot close on Java 17 without --add-opens java.base/java.io
        shadowOf(activity.getContentResolver()).registerInputStream(zip,
                new FileInputStream(new File(activity.getExternalFilesDir(null), "export/" + zipName)));
        // Answering with RESULT_OK and the Uri reaches the activity's result handler, as a picked
        // document would.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(zip));
        // Passing the export dialog stops it, if it is still the latest, from being mistaken for
        // the import's report.
        AlertDialog imported = awaitDialog(exported);

        // Both format arguments are 1, for one favourite and one route, so their order is not
        // checked here.
        assertEquals(activity.getString(R.string.import_completed_message, 1, 1), message(imported));
        assertEquals("Home", files.getFavoritePoints().get(0).getName());
        assertEquals(Arrays.asList("Walk"), Arrays.asList(files.getSavedRouteNames()));
    }

    /** FileProvider keeps the roots it resolved for an earlier test's app folders; each test has its own. */
    private static void clearFileProviderRoots() throws Exception {
        // The field is private and static, hence setAccessible and get(null); getDeclaredField
        // throws NoSuchFieldException if the class has no field of that name.
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /** Runs the main looper while the background work goes on, until done says so or rounds (of 0.1 s) pass. */
    private static void runUntil(BooleanSupplier done, int rounds) throws InterruptedException {
        // done is checked before every round, so a condition that is already true costs nothing;
        // 100 rounds mean about 10 s of real sleep.
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(100);
        }
    }

    @Test
    public void aDamagedArchiveEndsTheWaitWithAnError() throws Exception {
        clearFileProviderRoots();
        ImportExportActivity activity = Robolectric.buildActivity(ImportExportActivity.class).setup().get();
        new Files(activity).setPurchaseState(1);
        // Seeded random bytes are the same on every run and barely compress, so the 4000-byte
        // entry stays about that long inside the zip.
        byte[] route = new byte[4000];
        new Random(1).nextBytes(route);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("raw_export/savedroutes/Walk"));
            out.write(route);
        }
        // the archive breaks off in the middle of its one entry
        File broken = new File(activity.getExternalFilesDir(null), "export/broken.zip");
        broken.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(broken)) {
            // Keeping 2000 bytes cuts the file inside that entry's data, before the zip's central
            // directory.
            out.write(zip.toByteArray(), 0, 2000);
        }
        Uri uri = FileProvider.getUriForFile(activity, "ru.obmeto.mocklocations.provider", broken);
        View button = activity.findViewById(R.id.import_files_button);
        button.performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new FileInputStream(broken));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // The test takes the import button being enabled again as the sign that the work has
        // ended, and waits at most 100 rounds.
        runUntil(button::isEnabled, 100);

        assertTrue(button.isEnabled());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(activity.getString(R.string.import_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingDuringTheExportShowsNoDialogLater() throws Exception {
        clearFileProviderRoots();
        ActivityController<ImportExportActivity> controller = Robolectric.buildActivity(ImportExportActivity.class).setup();
        ImportExportActivity activity = controller.get();
        new Files(activity).setPurchaseState(1);
        activity.findViewById(R.id.export_files_button).performClick();
        // Read right after the click, the latest dialog is the wait dialog the export shows.
        Dialog wait = ShadowAlertDialog.getLatestAlertDialog();
        wait.cancel();
        controller.pause().stop().destroy();
        File exports = new File(activity.getExternalFilesDir(null), "export");
        // A file in the export folder shows that the background work got far enough to write the
        // zip after the activity was destroyed.
        runUntil(() -> exports.list() != null && exports.list().length > 0, 100);
        runUntil(() -> false, 10); // the work's report, had it one, reaches the main looper

        // The wait dialog is still the latest, so nothing showed another dialog once the activity
        // was gone.
        assertSame(wait, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void anUnpaidUserGetsThePurchaseScreen() {
        ImportExportActivity activity = Robolectric.buildActivity(ImportExportActivity.class).setup().get();

        activity.findViewById(R.id.import_files_button).performClick();

        Intent purchase = shadowOf(activity).getNextStartedActivity();
        assertNotNull(purchase);
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        // The -1 default would show here if the extra were missing.
        assertEquals(1, purchase.getIntExtra("nameextra", -1));
    }
}
