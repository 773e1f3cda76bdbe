/*
 * Tests the favourites flow under Robolectric by driving each screen by hand and feeding each
 * started intent and result to the next one. The list starts the map chooser for a result, then
 * starts the point form, and each saved point is checked on disk through a fresh Files. A second
 * test checks that a form with an emptied coordinate stays open and saves nothing.
 */
package ru.obmeto.mocklocations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ru.obmeto.mocklocations.Files;
import ru.obmeto.mocklocations.R;
import ru.obmeto.mocklocations.models.FavoritePoint;

@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {

    /**
     * Idles the main looper first so the RecyclerView lays out and binds its rows; until then the
     * holder for position 0 may be null.
     */
    private static RecyclerView.ViewHolder firstRow(FavoritesActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((RecyclerView) activity.findViewById(R.id.recycler_view_favorite_point)).findViewHolderForAdapterPosition(0);
    }

    @Test
    public void aPointChosenOnTheMapIsSavedListedReturnedAndDeleted() {
        // The controller is kept so the list can later be paused and resumed, which reloads it.
        ActivityController<FavoritesActivity> controller = Robolectric.buildActivity(FavoritesActivity.class).setup();
        FavoritesActivity favorites = controller.get();
        ShadowActivity shadow = shadowOf(favorites);

        // Add: the map chooser, then the point's form
        favorites.findViewById(R.id.add_favorite_bt).performClick();
        // Taking the recorded intent removes it, so the next call returns the form that the
        // chooser's result starts.
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(ChooseFavoriteMapActivity.class.getName(), chooser.intent.getComponent().getClassName());
        // the chooser shows the program's map; a long-press there picks the point
        ChooseFavoriteMapActivity map = Robolectric.buildActivity(ChooseFavoriteMapActivity.class, chooser.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MapView mapView = map.findViewById(R.id.osm_map);
        // Every MapEventsOverlay on the map gets the press, and the press lands at half the view's
        // width and height.
        for (Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof MapEventsOverlay) {
                overlay.onLongPress(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                        mapView.getWidth() / 2f, mapView.getHeight() / 2f, 0), mapView);
            }
        }
        // Finishing shows that the chooser closed itself after the pick and left its result intent
        // and code on its shadow.
        assertTrue(map.isFinishing());
        Intent picked = shadowOf(map).getResultIntent();
        LatLng point = picked.getParcelableExtra("choose_location");
        // Delivers the chooser's result to the list as if the chooser had returned; the list
        // answers by starting the form for a result.
        shadow.receiveResult(chooser.intent, shadowOf(map).getResultCode(), picked);
        Intent form = shadow.getNextStartedActivityForResult().intent;
        SetFavoriteActivity save = Robolectric.buildActivity(SetFavoriteActivity.class, form).setup().get();
        // With an empty store the form proposes the name Point 1.
        assertEquals("Point 1", ((TextView) save.findViewById(R.id.ti_favorite_name)).getText().toString());
        save.findViewById(R.id.bt_save_favorite).performClick();
        // A fresh Files reads what was written, so this checks the stored point rather than the
        // form's state.
        assertEquals(1, new Files(favorites).getFavoritePoints().size());

        // Listed on return; its edit button opens the form in edit mode, where it is deleted
        controller.pause().resume();
        RecyclerView.ViewHolder row = firstRow(favorites);
        assertEquals("Point 1", ((TextView) row.itemView.findViewById(R.id.name_favorite_textView)).getText().toString());
        row.itemView.findViewById(R.id.favorite_edit_button).performClick();
        Intent edit = shadow.getNextStartedActivity();
        assertTrue(edit.getBooleanExtra("edit_mode", false));

        // A tap returns the point to the map screen
        row.itemView.performClick();
        // The tap ends the list with RESULT_OK and puts the chosen point under findlocation.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(point, shadow.getResultIntent().getParcelableExtra("findlocation"));

        // The edit intent captured earlier opens a second form, and its delete button removes the
        // point.
        Robolectric.buildActivity(SetFavoriteActivity.class, edit).setup().get()
                .findViewById(R.id.bt_delete_favorite).performClick();
        assertEquals(0, new Files(favorites).getFavoritePoints().size());
    }

    @Test
    public void aClearedCoordinateKeepsTheFormOpenWithAnError() {
        Intent form = new Intent().putExtra(SetFavoriteActivity.FAVORITE_POINT_EXTRA, new FavoritePoint("Home", new LatLng(55.75, 37.62), 1L));
        SetFavoriteActivity save = Robolectric.buildActivity(SetFavoriteActivity.class, form).setup().get();
        ((TextView) save.findViewById(R.id.ti_favorite_latitude)).setText("");
        save.findViewById(R.id.bt_save_favorite).performClick();
        // Each assertion covers one effect: the form does not finish, no point is stored, and the
        // error toast shows.
        assertFalse(save.isFinishing());
        assertEquals(0, new Files(save).getFavoritePoints().size());
        assertEquals(save.getString(R.string.error), ShadowToast.getTextOfLatestToast());
    }
}
