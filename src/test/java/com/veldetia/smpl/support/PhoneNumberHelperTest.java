/*
 * Checks PhoneNumberHelper.normalizeNumber under a plain Application: a local mobile number with
 * spaces becomes the 94 form, while letters, another region's number and a valid number that is
 * neither mobile nor fixed-line all give INVALID.
 */
package com.veldetia.smpl.support;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhoneNumberHelperTest {

    private static String normalize(String number) {
        return PhoneNumberHelper.normalizeNumber(RuntimeEnvironment.getApplication(), number);
    }

    @Test
    public void localMobileNumberGetsCallingCode() {
        // Spaces are dropped, the leading 0 is replaced by 94: "077 123 4567" gives "94771234567".
        assertEquals("94771234567", normalize("077 123 4567"));
    }

    @Test
    public void malformedNumberIsInvalid() {
        assertEquals(PhoneNumberHelper.INVALID, normalize("abc"));
    }

    @Test
    public void numberOfAnotherRegionIsInvalid() {
        assertEquals(PhoneNumberHelper.INVALID, normalize("+447911123456"));
    }

    @Test
    public void validNumberOfOtherTypeIsInvalid() {
        // A valid Sri Lankan UAN number: only mobile and fixed-line numbers are accepted.
        assertEquals(PhoneNumberHelper.INVALID, normalize("197312345"));
    }
}
