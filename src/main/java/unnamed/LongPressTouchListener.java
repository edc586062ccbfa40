/*
 * Starts a timer on a press inside the view and fires onLongPress on the main thread once the
 * long-press timeout passes without release. Touches arrive in the view's own coordinates, so
 * bounds are checked against its width and height. Leaving the bounds, lifting or cancelling stops
 * the timer, and setMarker tells which marker to report.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.Marker;

/**
 * Touch listener for a view inside a marker's info window. The map draws info windows as images,
 * so the view gets its touches from MapWrapperLayout; a press held on it for the long press time
 * calls onLongPress with the view and the marker whose window it is.
 */
public abstract class LongPressTouchListener implements View.OnTouchListener {

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Marker marker;

    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            // Reads marker when the timer fires, so the last setMarker before then wins.
            onLongPress(view, marker);
        }
    };

    public LongPressTouchListener(View view) {
        this.view = view;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    @Override
    public boolean onTouch(View touched, MotionEvent event) {
        boolean inside = event.getX() >= 0 && event.getX() <= view.getWidth()
                && event.getY() >= 0 && event.getY() <= view.getHeight();
        if (inside && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            handler.removeCallbacks(longPress);
            handler.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
        } else if (!inside || event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            handler.removeCallbacks(longPress);
        }
        // Returns false so the view's own handling still gets every event.
        return false;
    }

    public abstract void onLongPress(View view, Marker marker);
}
