/*
 * Hosts an osmdroid map screen: it inflates the layout, wraps the found MapView in a UniverseMap
 * and passes that to the map-ready listener as soon as the view exists. It then wires the location
 * button and the zoom-plus and zoom-minus buttons to their callback interfaces. All map logic sits
 * with whoever registers these listeners, so the registering code must set them before the view is
 * created or before any click.
 */
package ru.obmeto.mocklocations.provider;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import org.osmdroid.views.MapView;

import ru.obmeto.mocklocations.R;

public class OsmdroidFragment extends Fragment {


    View rootView;
    Button locationButton;
    /**
     * Each listener field is read only when its event fires, so a listener still unset at that
     * moment causes a NullPointerException.
     */
    OnLocationButtonClickListebner onLocationButtonClickListebner;
    OnZoomClickListener onZoomClickListener;
    OnMapReadyListner onMapReadyListner;

    public void setOnZoomClickListener(OnZoomClickListener listener) {
        onZoomClickListener = listener;
    }


    public void setOnMapReadyListner(OnMapReadyListner listener) {
        onMapReadyListner = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.osmdroid_fragment, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MapView mapView = view.findViewById(R.id.osm_map);
        Context context = requireContext();
        UniverseMap universeMap = new UniverseMap(mapView, context);

        // This runs synchronously inside onViewCreated, so setOnMapReadyListner must be called
        // before the fragment's view is created.
        onMapReadyListner.onMapReady(universeMap);

        locationButton = view.findViewById(R.id.myLocationButton);
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLocationButtonClickListebner.onClick();

            }
        });
        Button button = view.findViewById(R.id.zoomPlus);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The plus button passes true and the minus button below passes false, so a single
                // listener handles both zoom directions.
                onZoomClickListener.onClick(true);
            }
        });
        button = view.findViewById(R.id.zoomMinus);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onZoomClickListener.onClick(false);
            }
        });

    }

    public void setOnLocationButtonClickListener(OnLocationButtonClickListebner listener) {
        onLocationButtonClickListebner = listener;
    }


    public interface OnLocationButtonClickListebner {
        void onClick();
    }

    public interface OnZoomClickListener {
        void onClick(Boolean is_plus);
    }

    public interface OnMapReadyListner {
        void onMapReady(UniverseMap universeMap);
    }

    /**
     * False maps to GONE, which also removes the view's space from the layout instead of only
     * hiding it.
     */
    private void setVisibility(View view, Boolean isVizible) {
        if (isVizible)
            view.setVisibility(View.VISIBLE);
        else view.setVisibility(View.GONE);
    }

    private Boolean isVizibleLocationButton = false;

    public void setLocationButtonVisible(Boolean isVizible) {
    }


}
