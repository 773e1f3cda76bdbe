/*
 * Wraps either a Google Map or an osmdroid MapView behind one API, so callers add markers and
 * polylines, move the camera, receive click, drag, camera and location events, and save the view
 * without knowing which map is in use. Each method checks whether gMap is non-null and otherwise
 * works on oMap; which constructor ran decides this for the object's life. Markers and polylines
 * are also kept in plain lists, so getMyMapState and loadMyMapState can replay them onto another
 * instance. The host should call onPause and onResume: onPause stores the camera in shared
 * preferences for the next constructor, and the pair stops and restarts device location updates
 * once setOnMyLocationChangeListener has set them up.
 */
package ru.obmeto.mocklocations.provider;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Looper;
import android.os.StrictMode;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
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
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import ru.obmeto.mocklocations.R;
import ru.obmeto.mocklocations.core2016.Logger;

public class UniverseMap {

    /**
     * One preferences file, shared by both map kinds, holds the last camera centre and zoom as
     * floats under the three keys below.
     */
    private static final String MAP_PREFERENCES = "universe_map_pref";
    private static final String ZOOM_PREF = "zoom";
    private static final String LATITUDE_PREF = "latitude";
    private static final String LONGITUDE_PREF = "longitude";
    /**
     * Held so the osmdroid drag callbacks, which addMarkerDragListener creates per marker, can
     * reach the caller's listener.
     */
    OnMarkerDragListener onMarkerDragListener;
    OnMyLocationChangeListener onMyLocationChangeListener;
    OnCameraChangeListener onCameraChangeListener;
    private SharedPreferences mSettings;
    private LocationRequest mLocationRequest;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;
    private Location myLocation = null;
    /**
     * Set when a drag listener is registered on an osmdroid map; only markers added afterwards get
     * a drag callback, and markers added before the call get none.
     */
    private boolean needMarkerDragListener = false;
    /**
     * Starts as a no-op so the osmdroid tap receiver can call it before any listener is set. The
     * receiver reads this field on each tap, so replacing it takes effect at once.
     */
    public OnMapClickListener onMapClickListener = new OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
        }
    };
    public UniverseMap.OnMapLongClickListener onMapLongClickListener = new UniverseMap.OnMapLongClickListener() {
        @Override
        public void onMapLongClick(LatLng latLng) {
        }
    };
    GoogleMap gMap;
    org.osmdroid.views.MapView oMap;
    MyLocationNewOverlay mLocationOverlay;
    /**
     * Reused by getCameraPosition on osmdroid maps, so every osmdroid call returns this same
     * object with its fields overwritten.
     */
    MyCameraPosition myCameraPosition = new MyCameraPosition();
    Context ct;
    /**
     * Records every added marker and polyline in order, for getMyMapState; clear() empties both.
     */
    ArrayList<MyMarkerOptions> markersArray = new ArrayList<>();
    ArrayList<MyPolylineOptions> polylinesArray = new ArrayList<>();

    public UniverseMap(GoogleMap googleMap, Context context) {
        ct = context;
        gMap = googleMap;
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(ct);
        mSettings = ct.getSharedPreferences(MAP_PREFERENCES, Context.MODE_PRIVATE);
        // Restores the saved camera, if any, straight onto the Google map.
        loadPosition();

    }

    public UniverseMap(MapView oMap, Context context) {
        ct = context;
        this.oMap = oMap;
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(ct);
        mSettings = ct.getSharedPreferences(MAP_PREFERENCES, Context.MODE_PRIVATE);

        // Sets the tile source, hides the built-in zoom buttons, and turns on pinch and rotate
        // gestures before the first draw.
        oMap.setTileSource(TileSourceFactory.MAPNIK);
        oMap.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);


        oMap.setMultiTouchControls(true);
        oMap.setTilesScaledToDpi(true);
        RotationGestureOverlay mRotationGestureOverlay = new RotationGestureOverlay(ct, oMap);
        mRotationGestureOverlay.setEnabled(true);
        oMap.setMultiTouchControls(true);
        oMap.getOverlays().add(mRotationGestureOverlay);

        // Zoom is bounded to 2–23; the zoom of 2 set here stays only when loadPosition finds
        // nothing saved, since a saved position replaces it.
        oMap.setMinZoomLevel(2.0);
        oMap.setMaxZoomLevel(23.0);
        oMap.getController().setZoom(2.0d);
        loadPosition();

        // Taps and long presses are turned into LatLng and sent to the current listener fields.
        // Returning false leaves the event unconsumed, so other overlays still see it.
        MapEventsReceiver mapEventsReceiver = new MapEventsReceiver() {
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p) {
                onMapClickListener.onMapClick(new LatLng(p.getLatitude(), p.getLongitude()));
                return false;
            }

            @Override
            public boolean longPressHelper(GeoPoint p) {
                onMapLongClickListener.onMapLongClick(new LatLng(p.getLatitude(), p.getLongitude()));
                return false;
            }
        };

        MapEventsOverlay OverlayEvents = new MapEventsOverlay(mapEventsReceiver);
        oMap.getOverlays().add(OverlayEvents);
    }

    /**
     * Restarts location updates only if setOnMyLocationChangeListener built a request and callback
     * before.
     */
    public void onResume() {
        resumeLocationChangeListener();
    }

    public void onPause() {
        pauseLocationChangeListener();

        // Reads the camera from whichever map is live and stores it, so the next UniverseMap built
        // in this context opens at the same place.
        if (gMap != null) {
            savePosition(gMap.getCameraPosition().target, gMap.getCameraPosition().zoom);
        } else {
            savePosition(new LatLng(oMap.getMapCenter().getLatitude(), oMap.getMapCenter().getLongitude()), (float) oMap.getZoomLevelDouble());
        }
    }

    /**
     * Latitude and longitude are narrowed from double to float for storage. apply() writes
     * asynchronously and does not report failure.
     */
    private void savePosition(LatLng latLng, float zoom) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putFloat(ZOOM_PREF, zoom);
        editor.putFloat(LATITUDE_PREF, (float) latLng.latitude);
        editor.putFloat(LONGITUDE_PREF, (float) latLng.longitude);
        editor.apply();
    }

    private void loadPosition() {
        LatLng latLng = new LatLng(mSettings.getFloat(LATITUDE_PREF, 0), mSettings.getFloat(LONGITUDE_PREF, 0));
        // 100 is the default when nothing is stored; real saved zooms are at most 23 on osmdroid,
        // so any value above 99 means no saved position. Example: first launch gives zoom 100, the
        // check returns early and the camera is left as the constructor set it.
        float zoom = mSettings.getFloat(ZOOM_PREF, 100);
        // No position has been saved yet
        if (zoom > 99) return;
        animateCamera(latLng, zoom);
    }

    /**
     * On a Google map the drag callback is set on the map at once; on osmdroid only the flag is
     * set, and addMarker attaches a listener per marker.
     */
    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
        if (gMap != null) {
            gMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDragStart(Marker marker) {
                }

                @Override
                public void onMarkerDrag(Marker marker) {
                }

                @Override
                public void onMarkerDragEnd(Marker marker) {
                    // Only position, alpha, draggable and title are copied into the new options;
                    // the icon colour is not, so the listener's options carry MyMarkerOptions' own
                    // default for it.
                    MyMarkerOptions markerOptions = new MyMarkerOptions();
                    markerOptions.position(marker.getPosition())
                            .alpha(marker.getAlpha())
                            .draggable(marker.isDraggable())
                            .title(marker.getTitle());

                    onMarkerDragListener.onMarkerDragEnd(markerOptions);
                }
            });
        } else {
            needMarkerDragListener = true;
        }
    }

    /**
     * Gives one osmdroid marker a listener that reports only the end of a drag, converting its
     * GeoPoint to a LatLng to match the Google path.
     */
    private void addMarkerDragListener(org.osmdroid.views.overlay.Marker marker) {
        marker.setOnMarkerDragListener(new org.osmdroid.views.overlay.Marker.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(org.osmdroid.views.overlay.Marker marker) {

            }

            @Override
            public void onMarkerDragEnd(org.osmdroid.views.overlay.Marker marker) {
                MyMarkerOptions markerOptions = new MyMarkerOptions();
                GeoPoint gp = marker.getPosition();

                markerOptions.position(new LatLng(gp.getLatitude(), gp.getLongitude()))
                        .alpha(marker.getAlpha())
                        .draggable(marker.isDraggable())
                        .title(marker.getTitle());

                onMarkerDragListener.onMarkerDragEnd(markerOptions);
            }

            @Override
            public void onMarkerDrag(org.osmdroid.views.overlay.Marker marker) {

            }
        });
    }

    /**
     * On osmdroid the stored field alone is enough, because the event overlay from the constructor
     * already calls it.
     */
    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
        if (gMap != null) {
            gMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                @Override
                public void onMapLongClick(LatLng latLng) {
                    onMapLongClickListener.onMapLongClick(latLng);
                }
            });
        }
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
        if (gMap != null) {
            gMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    onMapClickListener.onMapClick(latLng);
                }
            });
        }
    }

    /**
     * The options are recorded before drawing so getMyMapState includes them on either map.
     */
    public void addMarker(MyMarkerOptions myMarkerOptions) {
        markersArray.add(myMarkerOptions);
        if (gMap != null) {
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(myMarkerOptions.getPosition())
                    .draggable(myMarkerOptions.isDraggable())
                    .alpha(myMarkerOptions.getAlpha())
                    .title(myMarkerOptions.getTitle())
                    .icon(gIcon(myMarkerOptions));
            gMap.addMarker(markerOptions);

        } else {
            LatLng latLng = myMarkerOptions.getPosition();
            GeoPoint geoPoint = new GeoPoint(latLng.latitude, latLng.longitude);
            org.osmdroid.views.overlay.Marker marker = new org.osmdroid.views.overlay.Marker(oMap);
            marker.setPosition(geoPoint);
            // Anchoring at bottom centre puts the pin's tip on the coordinate, matching Google's
            // default marker.
            marker.setAnchor(org.osmdroid.views.overlay.Marker.ANCHOR_CENTER, org.osmdroid.views.overlay.Marker.ANCHOR_BOTTOM);
            marker.setTitle(myMarkerOptions.getTitle());
            marker.setDraggable(myMarkerOptions.isDraggable());
            marker.setAlpha(myMarkerOptions.getAlpha());
            marker.setIcon(oIcon(myMarkerOptions));

            // Depends on setOnMarkerDragListener having been called before this marker was added.
            if (needMarkerDragListener) {
                addMarkerDragListener(marker);
            }

            oMap.getOverlays().add(marker);
            // Forces a redraw so the new overlay shows without waiting for the next pan or zoom.
            oMap.invalidate();
        }
    }

    /**
     * Maps icon colour codes to Google marker hues: 0 blue, 1 red, 2 yellow, 3 green. Any other
     * code keeps the blue default, e.g. 7 gives HUE_BLUE.
     */
    private BitmapDescriptor gIcon(MyMarkerOptions myMarkerOptions) {
        float iconColor = BitmapDescriptorFactory.HUE_BLUE;
        switch (myMarkerOptions.getIconColor()) {
            case 0:
                iconColor = BitmapDescriptorFactory.HUE_BLUE;
                break;
            case 1:
                iconColor = BitmapDescriptorFactory.HUE_RED;
                break;
            case 2:
                iconColor = BitmapDescriptorFactory.HUE_YELLOW;
                break;
            case 3:
                iconColor = BitmapDescriptorFactory.HUE_GREEN;
                break;
        }
        return BitmapDescriptorFactory.defaultMarker(iconColor);
    }

    /**
     * Same colour codes as gIcon, mapped to the app's pin drawables for osmdroid; an unknown code
     * falls back to the blue pin.
     */
    private Drawable oIcon(MyMarkerOptions myMarkerOptions) {
        int icon = R.drawable.ic_pin_blue;

        switch (myMarkerOptions.getIconColor()) {
            case 0:
                icon = R.drawable.ic_pin_blue;
                break;
            case 1:
                icon = R.drawable.ic_pin_red;
                break;
            case 2:
                icon = R.drawable.ic_pin_yellow;
                break;
            case 3:
                icon = R.drawable.ic_pin_green;
                break;
        }
        Drawable bitmap = ct.getResources().getDrawable(icon);
        return bitmap;
    }

    /**
     * Jumps without animation on both maps; the float zoom is widened to double for osmdroid.
     */
    public void moveCamera(LatLng latLng, float zoom) {
        if (gMap != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, zoom);
            gMap.moveCamera(cameraUpdate);
        } else {
            IMapController mapController = oMap.getController();
            mapController.setCenter(new GeoPoint(latLng.latitude, latLng.longitude));
            mapController.setZoom(zoom);
        }
    }

    /**
     * Does no animation of its own and behaves the same as moveCamera.
     */
    public void animateCamera(LatLng latLng, float zoom) {
        moveCamera(latLng, zoom);
    }

    /**
     * Points are added in list order, so the line is drawn through them in that order. Only the
     * Google branch reads the width field.
     */
    public void addPolyline(MyPolylineOptions myPolylineOptions) {

        polylinesArray.add(myPolylineOptions);
        if (gMap != null) {
            PolylineOptions polylineOptions = new PolylineOptions().width(myPolylineOptions.width);
            for (LatLng latLng : myPolylineOptions.points) {
                polylineOptions.add(latLng);
            }
            gMap.addPolyline(polylineOptions);
        } else {
            List<GeoPoint> geoPoints = new ArrayList<>();
            org.osmdroid.views.overlay.Polyline polyline;

            for (LatLng latLng : myPolylineOptions.points) {
                geoPoints.add(new GeoPoint(latLng.latitude, latLng.longitude));
            }

            polyline = new org.osmdroid.views.overlay.Polyline();
            polyline.setPoints(geoPoints);
            oMap.getOverlayManager().add(polyline);
            oMap.invalidate();
        }

    }

    /**
     * Both recorded lists are emptied, so a later getMyMapState holds nothing until items are
     * added again.
     */
    public void clear() {
        markersArray.clear();
        polylinesArray.clear();

        if (gMap != null) {
            gMap.clear();
        } else {

            // Iterate over a copy so removing overlays does not disturb the iteration
            for (Overlay os : new ArrayList<>(oMap.getOverlays())) {
                // Only markers and polylines are removed; the rotation, tap-event and my-location
                // overlays stay, so gestures and clicks keep working after a clear.
                if (os instanceof org.osmdroid.views.overlay.Marker ||
                        os instanceof org.osmdroid.views.overlay.Polyline) {
                    oMap.getOverlays().remove(os);
                }
            }
        }

    }

    /**
     * Only affects Google maps; on osmdroid this does nothing.
     */
    public void setMyLocationButtonEnabled(Boolean myLocationButtonEnabled) {
        if (gMap != null) {
            gMap.getUiSettings().setMyLocationButtonEnabled(myLocationButtonEnabled);
        }
    }

    /**
     * Needs fine or coarse location permission; without either the call does nothing, and nothing
     * is requested.
     */
    public void setMyLocationEnabled(Boolean myLocationEnabled) {
        if (ActivityCompat.checkSelfPermission(ct, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(ct, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (gMap != null) {
                gMap.setMyLocationEnabled(myLocationEnabled);
            } else {
                // One overlay serves every call, so a later call turns off the overlay that is shown.
                if (mLocationOverlay == null)
                    mLocationOverlay = new MyLocationNewOverlay(oMap);
                if (myLocationEnabled) {

                    // Both icons are drawn at 80×80 pixels, and the hotspot at 40,40 puts the
                    // point's centre on the location.
                    Bitmap point = getBitmap(R.drawable.ic_map_point, 80, 80);
                    Bitmap arrow = getBitmap(R.drawable.ic_map_arrow, 80, 80);
                    mLocationOverlay.setPersonIcon(point);
                    mLocationOverlay.setDirectionArrow(point, arrow);
                    mLocationOverlay.setPersonHotspot(40, 40);

                    mLocationOverlay.enableMyLocation();
                    mLocationOverlay.enableFollowLocation();
                    // The contains check keeps repeated enable calls from stacking copies of the
                    // overlay.
                    if (!oMap.getOverlays().contains(mLocationOverlay))
                        oMap.getOverlays().add(mLocationOverlay);
                } else {
                    mLocationOverlay.disableMyLocation();
                }
                if (myLocationEnabled)
                    mLocationOverlay.enableMyLocation();
            }
        }
    }

    /**
     * Renders a drawable, such as a vector, into a new ARGB bitmap of the given size, stretching
     * it to fill the whole area.
     */
    private Bitmap getBitmap(int vectorDrawableResourceId, int width, int height) {
        Drawable vectorDrawable = ResourcesCompat.getDrawable(ct.getResources(), vectorDrawableResourceId, null);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return bitmap;
    }

    /**
     * Moves the camera once to the last known device location at zoom 16. Without permission it
     * returns at once, and if the provider has no fix yet the result is null and the camera stays
     * put.
     */
    public void showDeviceLocation() {
        if (!(ActivityCompat.checkSelfPermission(ct, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(ct, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            return;
        }

        Task<Location> locationResult = mFusedLocationClient.getLastLocation();
        // The context is cast to Activity here, so this method needs a UniverseMap built with an
        // Activity context; the listener is also tied to that activity's lifecycle.
        locationResult.addOnCompleteListener((Activity) ct, new OnCompleteListener<Location>() {
            @Override
            public void onComplete(@NonNull Task<Location> task) {
                if (task.isSuccessful()) {
                    Location lastKnownLocation = task.getResult();
                    if (lastKnownLocation != null) {
                        LatLng center = new LatLng(
                                lastKnownLocation.getLatitude(),
                                lastKnownLocation.getLongitude());
                        moveCamera(center, 16);

                    }
                }
            }
        });
    }

    /**
     * The listener is stored even without permission, but updates are requested only when fine or
     * coarse permission is granted. Updates come at most every 500 ms and normally every 1000 ms
     * at balanced power.
     */
    public void setOnMyLocationChangeListener(OnMyLocationChangeListener onMyLocationChangeListener) {
        this.onMyLocationChangeListener = onMyLocationChangeListener;
        if (ActivityCompat.checkSelfPermission(ct, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(ct, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(ct);
            mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(1000);
            mLocationRequest.setFastestInterval(500);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            // Each result updates myLocation for getMyLocation before the listener is told, so the
            // listener can read either one.
            mLocationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);
                    myLocation = locationResult.getLastLocation();
                    if (UniverseMap.this.onMyLocationChangeListener != null) {
                        UniverseMap.this.onMyLocationChangeListener.onMyLocationChange(locationResult.getLastLocation());
                    }
                }
            };
            // Updates are delivered on the looper of the thread that calls this, normally the main
            // thread.
            mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                    mLocationCallback,
                    Looper.myLooper());
        }
    }

    /**
     * Does nothing until location updates have been set up; otherwise it stops callbacks on the
     * stored callback until resume.
     */
    private void pauseLocationChangeListener() {
        if (mFusedLocationClient == null) return;
        if (mLocationCallback == null) return;
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        Logger.log("Приостановили обновления местоположения");
    }

    /**
     * Reuses the request and callback from setOnMyLocationChangeListener, so the listener gets
     * updates again without being set again.
     */
    private void resumeLocationChangeListener() {
        if (mLocationRequest == null) return;
        if (mLocationCallback == null) return;
        mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                mLocationCallback,
                Looper.myLooper());
        Logger.log("Восстановление обновления местоположения");

    }

    /**
     * Null until the first update arrives after setOnMyLocationChangeListener; showDeviceLocation
     * does not set it.
     */
    public Location getMyLocation() {
        return myLocation;
    }

    /**
     * On Google maps it fires on each camera move; on osmdroid it fires on every scroll and zoom
     * event, and false is returned so other map listeners still get them.
     */
    public void setOnCameraChangeListener(OnCameraChangeListener onCameraChangeListener) {
        this.onCameraChangeListener = onCameraChangeListener;
        if (gMap != null) {
            gMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                @Override
                public void onCameraMove() {
                    UniverseMap.this.onCameraChangeListener.onCameraChange(getCameraPosition());
                }
            });
        } else {
            oMap.addMapListener(new MapListener() {
                @Override
                public boolean onScroll(org.osmdroid.events.ScrollEvent event) {
                    UniverseMap.this.onCameraChangeListener.onCameraChange(getCameraPosition());
                    return false;
                }

                @Override
                public boolean onZoom(ZoomEvent event) {
                    UniverseMap.this.onCameraChangeListener.onCameraChange(getCameraPosition());
                    return false;
                }
            });
        }
    }

    /**
     * Google maps get a fresh object per call, while osmdroid returns the shared myCameraPosition,
     * so a result kept from an earlier call changes on later calls.
     */
    public MyCameraPosition getCameraPosition() {
        if (gMap != null) {
            MyCameraPosition myCameraPosition = new MyCameraPosition();
            myCameraPosition.target = gMap.getCameraPosition().target;
            myCameraPosition.bearing = gMap.getCameraPosition().bearing;
            myCameraPosition.zoom = gMap.getCameraPosition().zoom;

            return myCameraPosition;
        } else {
            this.myCameraPosition.target = new LatLng(oMap.getMapCenter().getLatitude(), oMap.getMapCenter().getLongitude());
            this.myCameraPosition.bearing = oMap.getMapOrientation();
            this.myCameraPosition.zoom = (float) oMap.getZoomLevelDouble();
            return this.myCameraPosition;
        }
    }

    /**
     * The value is passed unchanged to the Google map; osmdroid ignores it.
     */
    public void setMapType(int googleMapType) {
        if (gMap != null) {
            gMap.setMapType(googleMapType);
        }
    }

    public void setZoomControlsEnabled(Boolean zoomControlsEnabled) {
        if (gMap != null) {
            gMap.getUiSettings().setZoomControlsEnabled(zoomControlsEnabled);
        }

    }

    /**
     * The state refers to this map's own lists rather than copies, so later addMarker, addPolyline
     * or clear calls on this map change the saved state too.
     */
    public MyMapState getMyMapState() {
        MyMapState myMapState = new MyMapState();
        myMapState.markersArray = markersArray;
        myMapState.polylinesArray = polylinesArray;
        myMapState.cameraPosition = getCameraPosition();
        return myMapState;
    }

    /**
     * Each item is replayed through addMarker or addPolyline, which also appends it to this map's
     * lists, so loading onto a map that already holds items keeps both. Only target and zoom are
     * restored; bearing is not.
     */
    public void loadMyMapState(MyMapState myMapState) {
        // Copies are walked, because the state may hold this instance's own lists.
        for (MyMarkerOptions m : new ArrayList<>(myMapState.markersArray)) {
            addMarker(m);
        }

        for (MyPolylineOptions p : new ArrayList<>(myMapState.polylinesArray)) {
            addPolyline(p);
        }

        moveCamera(myMapState.cameraPosition.target, myMapState.cameraPosition.zoom);

    }

    /**
     * Called only when a drag ends, with a new options object built from the marker's final state.
     */
    public interface OnMarkerDragListener {
        void onMarkerDragEnd(MyMarkerOptions markerOptions);

    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    /**
     * Receives the newest fix from each fused location update.
     */
    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }


    /**
     * Receives the current camera after each change. On osmdroid it is the shared, reused object
     * from getCameraPosition.
     */
    public interface OnCameraChangeListener {
        void onCameraChange(MyCameraPosition camera);
    }

    /**
     * Steps the osmdroid zoom by one level in or out from its current value; on a Google map it
     * does nothing.
     */
    public void zoom(Boolean zoomIn) {
        if (gMap == null) {
            Double zoom = oMap.getZoomLevelDouble();
            if (zoomIn) {
                zoom += 1;
            } else {
                zoom -= 1;
            }
            oMap.getController().setZoom(zoom);
        }

    }

    /**
     * Asks the OSRM road manager for a road between two fixed waypoints and draws it as a new
     * overlay on the osmdroid map. Only oMap is used, so the instance must wrap a MapView.
     */
    public void test(Context ct) {
        RoadManager roadManager = new org.osmdroid.bonuspack.routing.OSRMRoadManager(ct);

        ArrayList<GeoPoint> waypoints = new ArrayList<>();
        waypoints.add(new GeoPoint(57.320068359375, 43.10409927368164));
        waypoints.add(new GeoPoint(57.000000, 41.000000));

        // The thread policy is opened so that getRoad, which waits on a network reply, is allowed
        // to run on the calling thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        org.osmdroid.bonuspack.routing.Road road = roadManager.getRoad(waypoints);

        // The road overlay is a Polyline, so clear() also removes it.
        Polyline roadOverlay = org.osmdroid.bonuspack.routing.RoadManager.buildRoadOverlay(road);
        oMap.getOverlays().add(roadOverlay);
        oMap.invalidate();

    }
}
