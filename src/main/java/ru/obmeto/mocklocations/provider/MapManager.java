/*
 * Wraps one of two map backends behind a single API: a Google Maps GoogleMap or an osmdroid
 * MapView, chosen by which constructor runs. Most methods branch on whether googleMap is null and
 * send the same request to the backend that is present. Markers and polylines are drawn on the map
 * and also recorded as option objects, so getMapState and restoreMapState can carry them, with the
 * camera, to another manager. The camera position is saved to SharedPreferences in onPause and
 * restored in the constructor. Fused location updates begin in startLocationTracking and are
 * stopped and restarted by onPause and onResume.
 */
package ru.obmeto.mocklocations.provider;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

import map.CameraPosition2;

import org.osmdroid.api.IMapController;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import ru.obmeto.mocklocations.R;

public class MapManager {

    /**
     * Used for resources, preferences and permission checks; moveToMyLocation casts it to
     * Activity, so it must be an Activity before that method is called.
     */
    Context context;
    MapView mapView;
    private FusedLocationProviderClient locationClient;
    private SharedPreferences prefs;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    /**
     * Updated by each result from the callback built in startLocationTracking; stays null until
     * the first result arrives.
     */
    private Location lastLocation = null;

    GoogleMap googleMap;
    /**
     * On the osmdroid backend, getCameraState overwrites and returns this one instance, so a
     * caller that keeps the returned object sees it change on later calls.
     */
    CameraPosition2 mapState;


    /**
     * Set by setMarkerAddListener on the osmdroid backend; addMarker reads it to decide whether a
     * new marker gets a drag listener.
     */
    private boolean needMarkerDragListener = false;

    /**
     * Holds the options of every marker added through addMarker, in order; getMapState hands out
     * this live list, not a copy.
     */
    ArrayList<MyMarkerOptions> markers;
    ArrayList<MyPolylineOptions> polylines;

    /**
     * The Google backend's selection pin; setSelectionPin removes it before adding a new one, so
     * at most one is shown.
     */
    Marker searchMarker;
    /**
     * The osmdroid counterpart of searchMarker, replaced in the same way.
     */
    org.osmdroid.views.overlay.Marker selectionMarker;
    /**
     * Created on the first call to setTrackingEnabled on the osmdroid backend and reused by later
     * calls.
     */
    MyLocationNewOverlay directionOverlay;

    OnLocationChangedListener locationListener;
    OnMapStateListener mapStateListener;
    OnMarkerAddListener markerAddListener;

    /**
     * Starts as a no-op so the osmdroid tap receiver can call it before any listener is set.
     */
    public OnMapClickListener mapClickListener = new OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
        }
    };


    /**
     * Same no-op default, for long presses on the osmdroid backend.
     */
    public OnMapLongClickListener mapLongClickListener = new OnMapLongClickListener() {
        @Override
        public void onMapLongClick(LatLng latLng) {
        }
    };



    /**
     * Google backend constructor; mapView stays null. googleMap and prefs must be set before
     * restoreMapPosition, which reads prefs and moves the camera.
     */
    public MapManager(GoogleMap map, Context context) {
        markers = new ArrayList<>();
        polylines = new ArrayList<>();

        mapState = new CameraPosition2();

        this.context = context;
        this.googleMap = map;

        locationClient = LocationServices.getFusedLocationProviderClient(context);
        prefs = this.context.getSharedPreferences("universe_map_pref", Context.MODE_PRIVATE);
        restoreMapPosition();
    }


    /**
     * osmdroid backend constructor; googleMap stays null. It sets up tiles, gestures and zoom
     * limits, restores the saved position, then routes taps to the click listener fields.
     */
    public MapManager(MapView inMapView, Context context) {
        markers = new ArrayList<>();
        polylines = new ArrayList<>();

        mapState = new CameraPosition2();

        this.context = context;
        this.mapView = inMapView;

        locationClient = LocationServices.getFusedLocationProviderClient(context);
        prefs = this.context.getSharedPreferences("universe_map_pref", Context.MODE_PRIVATE);

        mapView.setTileSource(TileSourceFactory.MAPNIK);
        mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        mapView.setMultiTouchControls(true);

        mapView.setTilesScaledToDpi(true);
        RotationGestureOverlay rotationGestureOverlay = new RotationGestureOverlay(this.context, mapView);
        rotationGestureOverlay.setEnabled(true);


        mapView.setMultiTouchControls(true);

        mapView.getOverlays().add(rotationGestureOverlay);
        mapView.setMinZoomLevel(2.0);
        mapView.setMaxZoomLevel(23.0);
        // Starting zoom of 2, the lowest allowed level; restoreMapPosition below replaces it when
        // a position was saved.
        mapView.getController().setZoom(2.0);

        restoreMapPosition();

        // Reads mapClickListener and mapLongClickListener on each event, so setMapClickListener
        // and setMapLongClickListener only need to replace those fields on this backend.
        MapEventsReceiver mReceive = new MapEventsReceiver() {
            @Override
            public boolean longPressHelper(GeoPoint p) {
                mapLongClickListener.onMapLongClick(new LatLng(p.getLatitude(), p.getLongitude()));
                // Returning false leaves the press unconsumed, so other overlays may also handle
                // it.
                return false;
            }

            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p) {
                mapClickListener.onMapClick(new LatLng(p.getLatitude(), p.getLongitude()));
                return false;
            }


        };


        mapView.getOverlays().add(new MapEventsOverlay(mReceive));

    }


    public Location getLastLocation() {
        return lastLocation;
    }


    /**
     * Marker and polyline lists are shared, not copied; the camera part comes from getCameraState.
     */
    public MyMapState getMapState() {
        MyMapState out = new MyMapState();

        out.markers = markers;
        out.polylines = polylines;
        out.settings = getCameraState();

        return out;
    }

    /**
     * Each item goes through addMarker and addPolyline, which append to this manager's lists and
     * draw it, so restoring into a manager that already holds items keeps the old ones too.
     */
    public void restoreMapState(MyMapState inState) {
        // Copies are walked, because the state may share this manager's own lists.
        for (MyMarkerOptions m : new ArrayList<>(inState.markers)) {
            addMarker(m);
        }

        for (MyPolylineOptions p : new ArrayList<>(inState.polylines)) {
            addPolyline(p);
        }

        animateCamera(inState.settings.target, inState.settings.zoom);
    }

    /**
     * The Google backend animates to the target; osmdroid sets center and zoom at once. With
     * googleMap null, mapView must be non-null.
     */
    public void animateCamera(LatLng location, float zoom) {
        if (this.googleMap != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(location, zoom);
            googleMap.animateCamera(cameraUpdate);
        } else {
            IMapController mapController = mapView.getController();
            mapController.setCenter (new GeoPoint (location.latitude, location.longitude));
            mapController.setZoom (zoom);
        }
    }


    /**
     * Updates are stopped first, then the current center and zoom are saved so the next
     * constructor can restore them.
     */
    public void onPause() {
        stopLocationUpdates();

        if (googleMap != null) {
            saveMapPosition(googleMap.getCameraPosition().target, googleMap.getCameraPosition().zoom);
        } else {
            saveMapPosition(new LatLng(mapView.getMapCenter().getLatitude(), mapView.getMapCenter().getLongitude()), (float) mapView.getZoomLevelDouble());
        }
    }

    public void onResume() {
        // Only restarts updates that startLocationTracking has already set up.
        startLocationUpdates();
    }

    public void setMapType(int inMapType) {
        if (googleMap != null) {
            googleMap.setMapType(inMapType);
        }
    }

    /**
     * Returns without change unless fine or coarse location permission is granted. On osmdroid,
     * true shows the overlay with the custom icons and makes the map follow the device; false
     * stops location on that overlay.
     */
    public void setTrackingEnabled(Boolean state) {
        if ((ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            && (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }
        if (googleMap != null) {
            googleMap.setMyLocationEnabled(state);
        } else {

            // One overlay serves every call, so a later call turns off the overlay that is shown.
            if (directionOverlay == null)
                directionOverlay = new MyLocationNewOverlay(mapView);
            // если включен статус, то показываем маркер и все остальное
            if (state) {
                Bitmap personBitmap = createBitmap(R.drawable.ic_map_point, 80, 80);
                Bitmap arrowBitmap = createBitmap(R.drawable.ic_map_arrow, 80, 80);
                directionOverlay.setPersonIcon(personBitmap);
                directionOverlay.setDirectionArrow(personBitmap, arrowBitmap);
                // 40, 40 is the center of the 80 by 80 bitmaps made above, so the icon is centered
                // on the position.
                directionOverlay.setPersonHotspot(40.0f, 40.0f);
                directionOverlay.enableMyLocation();
                directionOverlay.enableFollowLocation();
                if (!mapView.getOverlays().contains(directionOverlay))
                    mapView.getOverlays().add(directionOverlay);
            } else {
                directionOverlay.disableMyLocation();
            }

            if (state)
                directionOverlay.enableMyLocation();


        }
    }

    /**
     * Draws the drawable stretched to exactly Width by Height pixels, whatever its own size.
     */
    private Bitmap createBitmap(int resourceId, int Width, int Height) {
        Resources res = this.context.getResources();
        Drawable arrowDrawable = ResourcesCompat.getDrawable(res, resourceId, null);
        Bitmap bitmap = Bitmap.createBitmap(Width, Height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        arrowDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        arrowDrawable.draw(canvas);
        return bitmap;
    }

    /**
     * Returns false if the network or GPS provider is enabled. With both disabled, the Google
     * backend returns true only when the map has no my-location fix, and osmdroid always returns
     * true.
     */
    private boolean isLocationUnavailable() {
        boolean out = true;

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean NetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean GpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if ((NetworkEnabled) || (GpsEnabled)) {
            out = false;
        } else if (googleMap != null) {
            out = googleMap.getMyLocation()== null;
        }

        return out;
    }

    public void setSelectionPin(LatLng latLng) {
        // A point of exactly 0, 0 is taken as no position and ignored.
        if ((latLng.latitude == 0) && (latLng.longitude == 0)) {
            return;
        }

        // The pin is only shown while the device location is unknown
        if (!isLocationUnavailable()) {
            return;
        }


        if (googleMap != null) {
            if (searchMarker != null) {
                searchMarker.remove();
            }

            // The pin icon comes from createMarkerIcon at the drawable's own size and is anchored
            // at its center.
            BitmapDescriptor bitmapDescriptor = createMarkerIcon(context, R.drawable.ic_drawing_1);
            searchMarker = googleMap.addMarker(new MarkerOptions().position(new LatLng(latLng.latitude, latLng.longitude))
                    .icon(bitmapDescriptor)
                    .anchor(0.5f, 0.5f)
                    .title("Marker in Sydney"));
        }

        if (mapView != null) {

            if (selectionMarker != null) {
                mapView.getOverlays().remove(selectionMarker);
                mapView.invalidate();
            }

            selectionMarker = new org.osmdroid.views.overlay.Marker(mapView);
            selectionMarker.setPosition(new GeoPoint(latLng.latitude, latLng.longitude));
            selectionMarker.setAnchor(0.5f, 0.5f);
            selectionMarker.setDraggable(false);
            selectionMarker.setIcon(context.getResources().getDrawable(R.drawable.ic_drawing_1));
            mapView.getOverlays().add(selectionMarker);
            mapView.invalidate();
        }


    }

    /**
     * Renders the drawable at its intrinsic size into a bitmap that the Google map can use as a
     * marker icon.
     */
    private BitmapDescriptor createMarkerIcon(Context context, int resourceId) {

        Drawable drawable = ContextCompat.getDrawable(context, resourceId);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.draw(canvas);

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Both recorded lists are emptied as well, so getMapState afterwards carries no markers or
     * polylines.
     */
    public void clearOverlays() {

        markers.clear();
        polylines.clear();

        if (googleMap != null) {
            // Removes every marker, polyline and shape from the Google map, including the
            // selection pin.
            googleMap.clear();
        } else {
            // Only markers and the polyline overlay type created by addPolyline are removed. Other
            // overlays stay on the map.
            // A copy is walked, because removing from the list being walked skips the next overlay.
            for (org.osmdroid.views.overlay.Overlay overlay : new ArrayList<>(mapView.getOverlays())) {
                if ((overlay instanceof org.osmdroid.views.overlay.Marker) || (overlay instanceof Polyline)) {
                    mapView.getOverlays().remove(overlay);
                }
            }
        }
    }

    /**
     * The options are recorded before drawing, so getMapState includes every marker added this
     * way.
     */
    public void addMarker(MyMarkerOptions markerOptions) {

        markers.add(markerOptions);

        if (googleMap != null) {
            MarkerOptions mapMarkerOptions = new MarkerOptions()
                    .position(markerOptions.getPosition())
                    .draggable(markerOptions.getDraggable())
                    .alpha(markerOptions.getAlpha())
                    .title(markerOptions.getTitle())
                    .icon(getMarkerHue(markerOptions));

            googleMap.addMarker(mapMarkerOptions);
        } else {

            LatLng l = markerOptions.getPosition();
            GeoPoint geoPoint = new GeoPoint(l.latitude, l.longitude);

            org.osmdroid.views.overlay.Marker endMarker = new org.osmdroid.views.overlay.Marker(mapView);
            endMarker.setPosition(geoPoint);
            // Bottom-center anchor puts the pin's tip on the position, unlike the centered
            // selection pin.
            endMarker.setAnchor(0.5f, 1.0f);
            endMarker.setTitle(markerOptions.getTitle());
            endMarker.setDraggable(markerOptions.getDraggable());
            endMarker.setAlpha(markerOptions.getAlpha());
            endMarker.setIcon(getMarkerDrawable(markerOptions));

            // needMarkerDragListener turns true only after setMarkerAddListener runs on the osmdroid
            // backend. Markers added before that never get a drag listener.
            if (needMarkerDragListener) {
                addMarkerDragListener(endMarker);
            }

            mapView.getOverlays().add(endMarker);
            mapView.invalidate();


        }
    }

    /**
     * Maps getZIndex to a default marker hue: 0 blue, 1 red, 2 yellow, 3 green. Any other value
     * falls through and keeps blue; for example 7 gives HUE_BLUE.
     */
    private BitmapDescriptor getMarkerHue(MyMarkerOptions markerOptions) {
        float out = BitmapDescriptorFactory.HUE_BLUE;
        switch (markerOptions.getZIndex()) {
            case 0:  // blue
                out = BitmapDescriptorFactory.HUE_BLUE;
                break;
            case 1: // red
                out = BitmapDescriptorFactory.HUE_RED;
                break;
            case 2: // yellow
                out = BitmapDescriptorFactory.HUE_YELLOW;
                break;
            case 3: // green
                out = BitmapDescriptorFactory.HUE_GREEN;
                break;
        }

        return BitmapDescriptorFactory.defaultMarker(out);
    }

    /**
     * Same index-to-color mapping as getMarkerHue, using pin drawables for osmdroid; unknown
     * indexes give the blue pin.
     */
    private Drawable getMarkerDrawable(MyMarkerOptions markerOptions) {

        int out = R.drawable.ic_pin_blue;

        switch (markerOptions.getZIndex()) {
            case 0:  // blue
                out = R.drawable.ic_pin_blue;
                break;
            case 1: // red
                out = R.drawable.ic_pin_red;
                break;
            case 2: // yellow
                out = R.drawable.ic_pin_yellow;
                break;
            case 3: // green
                out = R.drawable.ic_pin_green;
                break;
        }
        return context.getResources().getDrawable(out);
    }

    /**
     * Only reached when needMarkerDragListener is true, which means setMarkerAddListener has already set
     * markerAddListener.
     */
    private void addMarkerDragListener(org.osmdroid.views.overlay.Marker inMarker) {
        inMarker.setOnMarkerDragListener(new org.osmdroid.views.overlay.Marker.OnMarkerDragListener() {

            @Override
            public void onMarkerDrag(org.osmdroid.views.overlay.Marker marker) {
            }

            @Override
            public void onMarkerDragEnd(org.osmdroid.views.overlay.Marker marker) {
                // Builds a new options object from the dropped marker; the color index is not
                // copied, and the markers list still holds the options the marker was added with.
                MyMarkerOptions markerOptions = new MyMarkerOptions();
                GeoPoint position = marker.getPosition();
                markerOptions
                        .setPosition(new LatLng(position.getLatitude(), position.getLongitude()))
                        .setAlpha(marker.getAlpha())
                        .setDraggable(marker.isDraggable())
                        .setTitle(marker.getTitle());

                markerAddListener.onMarkerAdd(markerOptions);
            }

            @Override
            public void onMarkerDragStart(org.osmdroid.views.overlay.Marker marker) {
            }
        });


    }

    /**
     * The options are recorded first. Width is applied only on the Google backend; osmdroid draws
     * the points with its default style.
     */
    public void addPolyline(MyPolylineOptions polylineOptions) {
        polylines.add(polylineOptions);
        if (googleMap != null) {
            PolylineOptions options = new PolylineOptions().width(polylineOptions.width);

            for (LatLng p : polylineOptions.points) {
                options.add(p);
            }

            googleMap.addPolyline(options);
        } else {
            List<GeoPoint> geoPoints = new ArrayList<>();
            for (LatLng p : polylineOptions.points) {
                geoPoints.add(new GeoPoint(p.latitude, p.longitude));
            }

            Polyline path = new Polyline();
            path.setPoints(geoPoints);
            mapView.getOverlayManager().add(path);
            mapView.invalidate();

        }
    }

    /**
     * Returns without action unless fine or coarse permission is granted. The last known location
     * is fetched asynchronously and the camera goes there at zoom 16; a failed task or a null
     * result, which occurs when no location is cached, leaves the camera as it is.
     */
    public void moveToMyLocation() {
        if ((ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }

        // Passing the Activity ties the listener to its lifecycle, which is why context must be an
        // Activity here.
        locationClient.getLastLocation().addOnCompleteListener((Activity) context,
                new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(Task<Location> task) {
                        if (task.isSuccessful()) {
                            Location location = task.getResult();
                            if (location != null) {
                                animateCamera(new LatLng(location.getLatitude(), location.getLongitude()), 16);
                            }
                        }
                    }
                }
        );


    }

    /**
     * Only acts on osmdroid: true zooms in one level and false zooms out one, for example 15.3
     * becomes 16.3 or 14.3.
     */
    public void zoomByDirection(Boolean inDirection) {
        if (googleMap == null) {
            Double dbl = mapView.getZoomLevelDouble();
            if (inDirection) {
                dbl += 1;
            } else {
                dbl = dbl - 1;
            }

            mapView.getController().setZoom(dbl);
        }
    }

    public void setMyLocationButtonEnabled(Boolean inState) {
        if (this.googleMap != null) {
            googleMap.getUiSettings().setMyLocationButtonEnabled(inState);
        }
    }

    public void setMyLocationButtonVisible(Boolean inState) {
        if (googleMap != null) {
            googleMap.getUiSettings().setMyLocationButtonEnabled(inState);
        }
    }

    public void setZoomControlsEnabled(Boolean inState) {
        if (googleMap != null) {
            googleMap.getUiSettings().setZoomControlsEnabled(inState);
        }
    }

    public void setRotateGesturesEnabled(Boolean inState) {
        if (googleMap != null) {
            googleMap.getUiSettings().setRotateGesturesEnabled(inState);
        }
    }

    /**
     * The Google backend returns a new object each call, left at its defaults if the map has no
     * camera position; osmdroid fills and returns the shared mapState.
     */
    public CameraPosition2 getCameraState() {
        if (this.googleMap != null) {
            CameraPosition2 out = new CameraPosition2();
            CameraPosition position = googleMap.getCameraPosition();
            if (position != null) {
                out.target = position.target;
                out.bearing = position.bearing;
                out.zoom = position.zoom;
            }
            return out;
        } else {
            mapState.target = new LatLng(mapView.getMapCenter().getLatitude(), mapView.getMapCenter().getLongitude());
            mapState.bearing = mapView.getMapOrientation();
            mapState.zoom = (float) mapView.getZoomLevelDouble();

            return mapState;
        }
    }

    /**
     * Delegates to animateCamera, so on the Google backend this also animates.
     */
    public void moveCamera(LatLng location, float zoom) {
        animateCamera(location, zoom);
    }

    /**
     * The listener is stored even when permission is missing, but then no request or callback is
     * created, so onResume has nothing to restart.
     */
    public void startLocationTracking(OnLocationChangedListener listener) {
        this.locationListener = listener;

        if ((ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }

        // Инициализируем FusedLocationClient
        locationClient = LocationServices.getFusedLocationProviderClient(context);

        // Настраиваем LocationRequest
        locationRequest = new LocationRequest();
        // Asks for updates about every 1000 ms and accepts them as often as every 500 ms.
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(500);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // Создаем LocationCallback
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                lastLocation = locationResult.getLastLocation();
                if (locationListener != null) {
                    locationListener.onLocationChanged(locationResult.getLastLocation());
                }
            }
        };

        // Запускаем обновления геолокации
        locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
    }

    /**
     * The registered callbacks read the mapStateListener field on each event, so they always reach
     * the listener set most recently.
     */
    public void setMapStateListener(OnMapStateListener listener) {
        this.mapStateListener = listener;

        if (this.googleMap != null) {
            this.googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                @Override
                public void onCameraMove() {
                    mapStateListener.onStateChanged(getCameraState());
                }
            });

        } else {
            // Both scroll and zoom report the full camera state; returning false leaves the event
            // for other listeners.
            mapView.addMapListener(new MapListener() {
                @Override
                public boolean onScroll(final ScrollEvent event) {
                    mapStateListener.onStateChanged(getCameraState());
                    return false;
                }

                @Override
                public boolean onZoom(final ZoomEvent event) {
                    mapStateListener.onStateChanged(getCameraState());
                    return false;
                }

            });


        }

    }

    public void setMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;

        // The osmdroid backend needs no registration here, since its tap receiver already reads
        // the field.
        if (this.googleMap != null) {
            this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    mapClickListener.onMapClick(latLng);
                }
            });
        }
    }

    public void setMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;

        if (this.googleMap != null) {
            this.googleMap.setOnMapLongClickListener(latLng -> {
                mapLongClickListener.onMapLongClick(latLng);
            });
        }
    }

    /**
     * On the Google backend one drag listener covers every marker; at drag end it reports the
     * marker's position, alpha, draggable flag and title as a new options object.
     */
    public void setMarkerAddListener(OnMarkerAddListener listener) {
        markerAddListener = listener;

        if (this.googleMap != null) {
            this.googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDragStart(Marker marker) {

                }

                @Override
                public void onMarkerDrag(Marker marker) {

                }

                @Override
                public void onMarkerDragEnd(Marker marker) {
                    MyMarkerOptions markerOptions = new MyMarkerOptions();
                    markerOptions.setPosition(marker.getPosition()).setAlpha(marker.getAlpha()).setDraggable(marker.isDraggable()).setTitle(marker.getTitle());

                    markerAddListener.onMarkerAdd(markerOptions);
                }

            });
        } else {
            // osmdroid markers carry their own drag listeners, so only markers added after this
            // call get one.
            needMarkerDragListener = true;
        }
    }

    private void stopLocationUpdates() {
        if (locationClient != null && locationCallback != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }
    }

    /**
     * Both fields are set only by startLocationTracking, so this does nothing until tracking has
     * been started with permission.
     */
    private void startLocationUpdates() {
        if (locationRequest != null && locationCallback != null) {
            locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
        }
    }

    /**
     * Latitude and longitude are narrowed to float for storage, which keeps about seven
     * significant digits; apply writes in the background.
     */
    private void saveMapPosition(LatLng location, float zoom) {
        SharedPreferences.Editor editor = prefs.edit();

        editor.putFloat("zoom", zoom);
        editor.putFloat("latitude", (float) location.latitude);
        editor.putFloat("longitude", (float) location.longitude);
        editor.apply();
    }

    private void restoreMapPosition() {
        LatLng location = new LatLng(prefs.getFloat("latitude", 0.0f), prefs.getFloat("longitude", 0.0f));
        // 100 is used as a sentinel for nothing saved yet; any stored zoom of 99 or less moves the
        // camera. For example, on first launch zoom reads 100 and the method returns, while a
        // saved zoom of 12 moves to the saved point.
        float zoom = prefs.getFloat("zoom", 100.0f);

        if (zoom > 99.0f) {
            return;
        }

        moveCamera(location, zoom);
    }

    public interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }

    public interface OnMapStateListener {
        /**
         * On osmdroid the state passed in is the shared mapState object, which is overwritten by
         * later events.
         */
        void onStateChanged(CameraPosition2 state);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnMarkerAddListener {
        /**
         * Called when a drag ends, with options rebuilt from the dragged marker.
         */
        void onMarkerAdd(MyMarkerOptions markerOptions);
    }

}
