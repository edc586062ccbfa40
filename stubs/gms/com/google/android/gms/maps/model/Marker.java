/* Stand-in for Google Play services' Marker: a marker on the in-memory GoogleMap stand-in. It
 * keeps what the renderer would draw (position, title, icon, anchor, rotation, flat) and the
 * view of its info window while that is shown. */
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;
import java.util.function.Function;

/**
 * Has no snippet, id, visibility or setTitle, which the real Marker offers; the title is fixed
 * from the options.
 */
public final class Marker {

    private final List<Marker> markersOnMap;
    private final Function<Marker, View> infoWindowRenderer;
    private LatLng position;
    private final String title;
    private BitmapDescriptor icon;
    private float anchorU = 0.5f;
    private float anchorV = 1.0f;
    private float rotation;
    private boolean flat;
    private View infoWindow;

    /**
     * Made by GoogleMap.addMarker: markersOnMap is the map's marker list, infoWindowRenderer
     * builds the info window view through the map's InfoWindowAdapter.
     */
    public Marker(MarkerOptions options, List<Marker> markersOnMap,
                  Function<Marker, View> infoWindowRenderer) {
        this.markersOnMap = markersOnMap;
        this.infoWindowRenderer = infoWindowRenderer;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setFlat(boolean flat) {
        this.flat = flat;
    }

    /** Builds the info window again (as the renderer does on every call) and shows it. */
    public void showInfoWindow() {
        if (markersOnMap.contains(this)) {
            infoWindow = infoWindowRenderer.apply(this);
        }
    }

    public void hideInfoWindow() {
        infoWindow = null;
    }

    public boolean isInfoWindowShown() {
        return infoWindow != null;
    }

    /** Takes the marker (and its info window) off the map. */
    public void remove() {
        hideInfoWindow();
        markersOnMap.remove(this);
    }

    /** The view of the info window while it is shown, else null: what the renderer draws. */
    public View getInfoWindowView() {
        return infoWindow;
    }

    @Override
    public String toString() {
        return "Marker{title=" + title + ", position=" + position + ", icon=" + icon
                + ", anchor=(" + anchorU + "," + anchorV + "), rotation=" + rotation
                + ", flat=" + flat + ", infoWindowShown=" + isInfoWindowShown() + "}";
    }
}
