/*
 * Lazily created singleton offering string checks: non-blank, email format through Android's
 * Patterns.EMAIL_ADDRESS, and a phone-number regex. Each check returns false instead of throwing
 * when given null.
 */
package unnamed;

import android.util.Patterns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputValidator {

    private static InputValidator instance;

    public static InputValidator getInstance() {
        if (instance == null) {
            synchronized (InputValidator.class) {
                if (instance == null) {
                    instance = new InputValidator();
                }
            }
        }

        return instance;
    }

    private boolean matchesEmailPattern(String input) {
        return Patterns.EMAIL_ADDRESS.matcher(input).matches();
    }

    public boolean isNotBlank(String input) {
        return input != null && !(input.trim().isEmpty());
    }

    public boolean isValidEmail(String input) {
        if (input == null) {
            return false;
        } else if (!matchesEmailPattern(input)) {
            return false;
        }
        return true;
    }

    public boolean isValidPhoneNumber(String input) {
        try {

            // Accepts ten digits starting with 7, 8 or 9, optionally prefixed by 0 or +91; for
            // example "+919876543210" and "09876543210" pass, while "6876543210" and "+91
            // 9876543210" fail.
            String regEx = "^(0|\\+91)?[789]\\d{9}$";
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(input);

            if (!m.matches()) {
                return false;
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            return false;
        }

        return true;

    }
}
