/*
 * Gathers small checks and device calls behind one lazily created instance: text and number
 * validation, the device id, whether a package is installed, saving a passcode and placing a call.
 * The number check builds on the text check, so a blank number fails before any phone parsing. The
 * device methods work only through the Context or Activity passed in and keep no state of their
 * own.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.widget.EditText;

/**
 * Checks on text, phone numbers and installed apps, and the device calls built on them.
 */
public class StringValidator {

    private static StringValidator instance;

    /**
     * Creates the instance on the first call; later calls return that same one.
     */
    public static StringValidator getInstance() {
        if (instance == null) {
            synchronized (StringValidator.class) {
                if (instance == null) {
                    instance = new StringValidator();
                }
            }
        }

        return instance;
    }

    /**
     * True for text that is not null and not only whitespace.
     */
    public boolean isValid(String input) {
        return InputValidator.getInstance().isNotBlank(input);
    }

    /**
     * True for a dialable number such as a desk or toll-free line: digits with an optional leading
     * "+", spaces and dashes allowed.
     */
    public boolean isValidNumber(String number) {
        // Separators are stripped before the global-number check, so "+1 555-0100" is tested as
        // "+15550100" and passes, while a blank or null input fails on the text check first.
        return isValid(number) && PhoneNumberUtils.isGlobalPhoneNumber(PhoneNumberUtils.stripSeparators(number));
    }

    /**
     * The device id, or "" when the phone permission is missing or the id is unavailable.
     */
    @SuppressWarnings("deprecation")
    public String getImei(Context context) {
        try {
            // Without the phone-state permission getDeviceId would throw a SecurityException, so
            // the method returns "" before calling it.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
            String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            return deviceId == null ? "" : deviceId;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public boolean isAppInstalled(String packageName, Context context) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which is the only way this returns false; flags 0 asks for no extra detail.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Stores the passcode typed in the field as the user's passcode.
     */
    public void storePasscode(EditText passcodeField, Context context) {
        // The field's text is saved exactly as typed with no check, so an empty field stores ""
        // over any earlier passcode.
        PreferenceStore.getInstance().saveString(context, "rs_shuttle_users", "passcode",
                passcodeField.getText().toString());
    }

    /**
     * Places a call to the number; the caller holds the call permission.
     */
    public void callNumber(String number, Activity activity) {
        // ACTION_CALL dials at once with no confirm screen and needs the call permission; the
        // number goes into the tel: URI as given.
        activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
    }
}
