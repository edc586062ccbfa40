/* Stand-in for Google Play services' GoogleMap: keeps markers, lines and camera in memory
 * (the real one hands them to the Play services renderer). Info windows are built through the
 * InfoWindowAdapter as the renderer does; taps come in through performMarkerClick and
 * performMapClick, the renderer's input. */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * No method here checks the calling thread; the real GoogleMap must be called on the main thread
 * and throws IllegalStateException otherwise.
 */
public class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final Context context;
    private final SupportMapFragment fragment;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    /** The renderer's starting camera: the whole world, centred on 0,0. */
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2.0f, 0f, 0f);
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private OnCameraChangeListener onCameraChangeListener;
    private Marker infoWindowMarker;
    private boolean myLocationEnabled;
    private boolean trafficEnabled;
    private int mapType = 1;
    private final int[] padding = new int[4];

    GoogleMap(Context context, SupportMapFragment fragment) {
        this.context = context;
        this.fragment = fragment;
    }

    public Marker addMarker(MarkerOptions options) {
        // A null position is kept here; the real addMarker throws IllegalArgumentException for it.
        Marker marker = new Marker(options, markers, this::renderInfoWindow);
        markers.add(marker);
        return marker;
    }

    /** Takes every marker and line off the map. */
    public final void clear() {
        for (Marker marker : getMarkers()) {
            marker.remove();
        }
        polylines.clear();
        infoWindowMarker = null;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    /** What the renderer does for Marker.showInfoWindow: one window at a time, from the adapter. */
    private View renderInfoWindow(Marker marker) {
        if (infoWindowMarker != null && infoWindowMarker != marker) {
            infoWindowMarker.hideInfoWindow();
        }
        // Only getInfoWindow is asked, and a null view shows no window; the real renderer then
        // falls back to the default frame filled from getInfoContents.
        View view = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (view != null) {
            // The renderer draws the window from the view measured and laid out at its own size.
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        infoWindowMarker = view == null ? null : marker;
        return view;
    }

    public final void moveCamera(CameraUpdate update) {
        int[] size = viewSize();
        cameraPosition = update.move.apply(cameraPosition, size[0] - padding[0] - padding[2],
                size[1] - padding[1] - padding[3], density());
        if (onCameraChangeListener != null) {
            onCameraChangeListener.onCameraChange(cameraPosition);
        }
    }

    /** The camera ends where the animation would end. */
    public final void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** The projection of the map view as the camera and padding stand now. */
    public final Projection getProjection() {
        int[] size = viewSize();
        return new Projection(cameraPosition, padding[0] + (size[0] - padding[0] - padding[2]) / 2.0,
                padding[1] + (size[1] - padding[1] - padding[3]) / 2.0, density());
    }

    /** The map view's size in pixels (0 x 0 before layout). */
    private int[] viewSize() {
        View view = fragment.getView();
        return view == null ? new int[2] : new int[]{view.getWidth(), view.getHeight()};
    }

    private float density() {
        return context.getResources().getDisplayMetrics().density;
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Needs a location permission, as the real one: without it a SecurityException. */
    public final void setMyLocationEnabled(boolean enabled) {
        if (enabled && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    public final void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public final void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public final void setMapType(int type) {
        mapType = type;
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    /** The map has nothing to load here, so it reports itself loaded right away (on the main thread). */
    public final void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(callback::onMapLoaded);
        }
    }

    /** Renderer's view: the markers on the map, in the order they were added. */
    public final List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** Renderer's view: the lines on the map, in the order they were added. */
    public final List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    /**
     * Renderer's input: a tap on marker. As the real renderer: the listener goes first; unless it
     * consumes the tap, the camera centres on the marker and its info window shows.
     */
    public final void performMarkerClick(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        marker.showInfoWindow();
    }

    /** Renderer's input: a tap on the map away from markers; it closes the open info window. */
    public final void performMapClick(LatLng point) {
        if (infoWindowMarker != null) {
            infoWindowMarker.hideInfoWindow();
            infoWindowMarker = null;
        }
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(point);
        }
    }

    @Override
    public String toString() {
        return "GoogleMap{camera=" + cameraPosition + ", markers=" + markers.size() + ", lines=" + polylines.size() + ", mapType=" + mapType
                + ", traffic=" + trafficEnabled + ", myLocation=" + myLocationEnabled + ", padding="
                + java.util.Arrays.toString(padding) + ", " + uiSettings + "}";
    }
}
