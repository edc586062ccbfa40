/* Stand-in for Google Play services' SupportMapFragment: a support-library fragment whose view
 * is a plain FrameLayout (where the real one shows the rendered map) and which hands out the
 * in-memory GoogleMap stand-in. */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** The fragment's map, the same one on every call. */
    public final GoogleMap getMap() {
        if (map == null) {
            map = new GoogleMap(getContext(), this);
        }
        return map;
    }
}
