/* Stand-in for Google Play services' CameraUpdate: a camera move, kept as the function that
 * turns the map's current CameraPosition into the new one. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Move {
        /** width, height: the map's size in pixels inside its padding; density: pixels per dp. */
        CameraPosition apply(CameraPosition current, int width, int height, float density);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
