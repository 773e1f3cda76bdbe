package ru.obmeto.mocklocations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import ru.obmeto.mocklocations.Files;
import ru.obmeto.mocklocations.R;

@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {

    private static RecyclerView.ViewHolder firstRow(FavoritesActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((RecyclerView) activity.findViewById(R.id.recycler_view_favorite_point)).findViewHolderForAdapterPosition(0);
    }

    @Test
    public void aPointChosenOnTheMapIsSavedListedReturnedAndDeleted() {
        ActivityController<FavoritesActivity> controller = Robolectric.buildActivity(FavoritesActivity.class).setup();
        FavoritesActivity favorites = controller.get();
        ShadowActivity shadow = shadowOf(favorites);

        // Add: the map chooser, then the point's form
        favorites.findViewById(R.id.add_favorite_bt).performClick();
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(ChooseFavoriteMapActivity.class.getName(), chooser.intent.getComponent().getClassName());
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra("choose_location", new LatLng(55.75, 37.62)));
        Intent form = shadow.getNextStartedActivityForResult().intent;
        SetFavoriteActivity save = Robolectric.buildActivity(SetFavoriteActivity.class, form).setup().get();
        assertEquals("Point 1", ((TextView) save.findViewById(R.id.ti_favorite_name)).getText().toString());
        save.findViewById(R.id.bt_save_favorite).performClick();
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
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(new LatLng(55.75, 37.62), shadow.getResultIntent().getParcelableExtra("findlocation"));

        Robolectric.buildActivity(SetFavoriteActivity.class, edit).setup().get()
                .findViewById(R.id.bt_delete_favorite).performClick();
        assertEquals(0, new Files(favorites).getFavoritePoints().size());
    }
}
