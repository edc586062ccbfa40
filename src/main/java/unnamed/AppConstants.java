package unnamed;

import android.Manifest;

/**
 * Keys shared by the server responses and the stored preferences, and the permissions the app asks
 * for at start.
 */
public class AppConstants {

    /**
     * Every runtime permission a screen of the app checks before it acts; the splash asks for all
     * of them at once, as the later checks only show a message.
     */
    public static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.SEND_SMS
    };

    /**
     * URL of the disclaimer document, in the validate and sign-in responses and in preferences.
     */
    public static final String DISCLAIMER_URL_KEY = "DisclaimerURL";

    /**
     * Version of the disclaimer; a value differing from the stored one shows the disclaimer again.
     */
    public static final String DISCLAIMER_VERSION_KEY = "DisclaimerVersion";

    /**
     * The user's phone number, kept across a logout.
     */
    public static final String USER_KEY = "msisdn";
}
