/*
 * Pins InputValidator's phone, email and blank-text rules through its shared instance, using
 * tables of inputs that must pass and inputs that must fail.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sign-up, sign-in and college registration checks. */
@RunWith(RobolectricTestRunner.class)
public class InputValidatorTest {

    private final InputValidator validator = InputValidator.getInstance();

    @Test
    public void phoneNumbers() {
        // Accepted: ten digits starting with 7, 8 or 9, either bare or after +91 or a single 0.
        for (String good : new String[]{"9876500001", "7012345678", "8123456789", "+919876500001", "09876500001"}) {
            assertTrue(good, validator.isValidPhoneNumber(good));
        }
        // Rejected: any space, 91 without the plus, a leading 6, nine or eleven digits, a double 0
        // prefix, empty and null.
        for (String bad : new String[]{"98765 00001", "919876500001", "6876500001", "987650000", "98765000011",
                "+91 9876500001", "00987650000", "", null}) {
            assertFalse(bad, validator.isValidPhoneNumber(bad));
        }
    }

    @Test
    public void emailsAndBlankText() {
        for (String good : new String[]{"asha.rao@evvilix.example", "Vikram_S+bus@campus.evvilix.example"}) {
            assertTrue(good, validator.isValidEmail(good));
        }
        // Rejected: a domain without a dot, no @, nothing before the @, a space, empty and null.
        for (String bad : new String[]{"asha.rao@evvilix", "asha.rao", "@evvilix.example", "asha rao@evvilix.example", "", null}) {
            assertFalse(bad, validator.isValidEmail(bad));
        }
        assertTrue(validator.isNotBlank(" Meera "));
        assertFalse(validator.isNotBlank(" \t "));
        assertFalse(validator.isNotBlank(null));
    }
}
