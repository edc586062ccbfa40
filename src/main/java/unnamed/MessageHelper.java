/*
 * Keeps one helper bound to the application context and shows coloured toasts through it;
 * getInstance replaces the helper when the application context differs from the stored one.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * Shows short messages to the user as toasts in the given colour.
 */
public class MessageHelper {

    private static MessageHelper instance;

    private final Context context;

    private MessageHelper(Context context) {
        this.context = context;
    }

    public static synchronized MessageHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new MessageHelper(appContext);
        }
        return instance;
    }

    /**
     * Duration is a Toast duration: 0 is short, 1 is long.
     */
    public void show(String text, int duration, int colour) {
        Toast toast = Toast.makeText(context, text, duration);
        View view = toast.getView();
        // Without a toast view the colour is skipped, but the text still shows.
        if (view != null) {
            view.setBackgroundColor(colour);
        }
        toast.show();
    }
}
