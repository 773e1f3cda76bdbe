/*
 * Hosts an osmdroid MapView, wraps it in a MapManager when its view is created, and forwards
 * presses of its location and zoom buttons to listeners set by its owner. The owner must set the
 * ready, location and zoom listeners before the view is created or a button is pressed, since each
 * is called without a null check.
 */
package map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import org.osmdroid.views.MapView;

import ru.obmeto.mocklocations.R;
import ru.obmeto.mocklocations.provider.MapManager;

public class OsmMapFragment extends Fragment
{
    View rootView;
    private Boolean flag = false;


    public interface MapReadyCallback {
        void onMapReady(MapManager provider);
    }

    LocationClickListener locationListener;
    ZoomListener zoomListener;
    MapReadyCallback readyListener;
    Button myLocationButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout must contain osm_map, myLocationButton, zoomPlus and zoomMinus, which
        // onViewCreated looks up.
        rootView = inflater.inflate(R.layout.osmdroid_fragment, container, false);
        return rootView;
    }

    public void setLocationListener(LocationClickListener listener)
    {
        this.locationListener = listener;
    }

    public void setReadyListener(MapReadyCallback callback)
    {
        this.readyListener = callback;
    }

    public void setZoomListener(ZoomListener listener) {
        this.zoomListener = listener;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        MapView map = view.findViewById(R.id.osm_map);
        // The manager reaches the owner only through the ready listener called next; the fragment
        // keeps no reference to it.
        MapManager provider = new MapManager(map,requireActivity());


        this.readyListener.onMapReady(provider);

        this.myLocationButton = view.findViewById(R.id.myLocationButton);

        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                locationListener.onLocationClick();

            }
        });

        Button zoomPlus = view.findViewById(R.id.zoomPlus);

        zoomPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Plus passes true and minus passes false, so one listener handles both
                // directions.
                zoomListener.onZoom(Boolean.TRUE);
            }
        });
        Button zoomMinus = view.findViewById(R.id.zoomMinus);
        zoomMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                zoomListener.onZoom(Boolean.FALSE);
            }
        });

    }

    public interface LocationClickListener
    {
        void onLocationClick();
    }

    public interface ZoomListener
    {
        void onZoom(Boolean zoomIn);
    }

}
