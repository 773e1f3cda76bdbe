/*
 * Shows saved favorite points in a RecyclerView, one row per list entry, with name, coordinates
 * and save time. onCreateViewHolder inflates a row, and its holder looks up the row's views once.
 * onBindViewHolder fills those views for a position and wires two taps. A tap on the whole row
 * reports the point to the listener given at construction. The edit button opens
 * SetFavoriteActivity in edit mode with that point. The list passed in is kept by reference, and
 * its size is the item count.
 */
package ru.obmeto.mocklocations.ui;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;

import ru.obmeto.mocklocations.R;
import ru.obmeto.mocklocations.models.FavoritePoint;

public class FavoritePointAdapter extends RecyclerView.Adapter<FavoritePointAdapter.FavoritePointViewHolder> {

    private final FavoriteClickListener clickListener;
    /**
     * Assigned by reference and not copied, so changes made through the caller's list are what the
     * next bind or count reads.
     */
    private ArrayList<FavoritePoint> points;

    public FavoritePointAdapter(ArrayList<FavoritePoint> points, FavoriteClickListener listener) {
        this.points = points;
        clickListener = listener;
    }

    private void bindClickListener(View view, FavoritePoint point) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onFavoriteClick(point);
            }
        });
    }

    @Override
    public void onBindViewHolder(FavoritePointViewHolder holder, int position) {
        FavoritePoint point = points.get(position);
        // A point with no coordinates gets 0,0 in place, which changes the list entry itself;
        // later binds and the edit screen then see 0.0 for both values.
        if (point.getLatLng() == null) {
            point.setLatLng(new LatLng(0d, 0d));
        }
        holder.nameTextView.setText(point.getName());
        holder.latitudeTextView.setText(point.getLatLng().latitude + "");
        holder.longitudeTextView.setText(point.getLatLng().longitude + "");
        // Listeners are set again on every bind. Otherwise a recycled holder would keep reporting
        // the point it showed before.
        bindClickListener(holder.itemView, point);

        // getCurrentTime is read as epoch milliseconds and shown as month/day/year with 24-hour
        // time.
        holder.timeTextView.setText(DateFormat.format("MM/dd/yyyy HH:mm",
                new Date(point.getCurrentTime())).toString());
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), SetFavoriteActivity.class);
                intent.putExtra(SetFavoriteActivity.FAVORITE_POINT_EXTRA, point);
                // SetFavoriteActivity.readIntent reads this key. When it is true, that screen's
                // save deletes the old entry by name before storing the edited one.
                intent.putExtra("edit_mode", true);
                view.getContext().startActivity(intent);
            }
        });

    }

    @Override
    public FavoritePointViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate the layout
        View favoritePointView = inflater.inflate(R.layout.item_favorite_point, parent, false);

        return new FavoritePointViewHolder(favoritePointView);
    }

    @Override
    public int getItemCount() {
        return points.size();
    }

    public class FavoritePointViewHolder extends RecyclerView.ViewHolder {
        public TextView nameTextView;
        public TextView latitudeTextView;
        public TextView longitudeTextView;
        public Button editButton;
        private TextView timeTextView;

        public FavoritePointViewHolder(View itemView) {
            super(itemView);

            nameTextView = itemView.findViewById(R.id.name_favorite_textView);
            latitudeTextView = itemView.findViewById(R.id.favorite_lat_tv);
            longitudeTextView = itemView.findViewById(R.id.favorite_lng_tv);
            editButton = itemView.findViewById(R.id.favorite_edit_button);
            timeTextView = itemView.findViewById(R.id.favorite_time_label);
        }
    }

    public interface FavoriteClickListener {
        void onFavoriteClick(FavoritePoint point);
    }
}
