/*
 * Forwards touches to the view of a marker's shown info window, which the map itself only renders
 * as an image. init supplies the map and the marker's height, and setMarkerWithInfoWindow names
 * the marker and its window view. Until all three are set and the window is showing, touches pass
 * straight to the children.
 */
package com.evvilix.cybershuttle.util;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Wraps the map so the views of the info window shown over a marker can be touched: the map only
 * draws that window as an image, so touches inside it are handed on to the window's view.
 */
public class MapWrapperLayout extends RelativeLayout {

    private GoogleMap map;

    /**
     * Pixels between the marker's position and the bottom of its info window (the marker's height).
     */
    private int bottomOffsetPixels;

    private Marker marker;
    private View infoWindow;

    public MapWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(GoogleMap map, int bottomOffsetPixels) {
        this.map = map;
        this.bottomOffsetPixels = bottomOffsetPixels;
    }

    public void setMarkerWithInfoWindow(Marker marker, View infoWindow) {
        this.marker = marker;
        this.infoWindow = infoWindow;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled = false;
        if (marker != null && marker.isInfoWindowShown() && map != null && infoWindow != null) {
            // The window is centred above the marker, its bottom bottomOffsetPixels above it.
            Point markerPoint = map.getProjection().toScreenLocation(marker.getPosition());
            MotionEvent windowEvent = MotionEvent.obtain(event);
            // Shifts screen coordinates into the window's own: with the marker at (500, 800), a
            // 200 by 100 window and a 40 px offset, a touch at (500, 750) becomes (100, 90), the
            // window's centre 10 px above its bottom.
            windowEvent.offsetLocation(-markerPoint.x + infoWindow.getWidth() / 2f,
                    -markerPoint.y + infoWindow.getHeight() + bottomOffsetPixels);
            handled = infoWindow.dispatchTouchEvent(windowEvent);
            windowEvent.recycle();
        }
        // When the window view consumes the touch, the map never sees it.
        return handled || super.dispatchTouchEvent(event);
    }
}
