/*
 * Checks each FormValidation rule against inputs on both sides of its boundary, as a plain JUnit
 * class without the Robolectric runner.
 */
package com.rallalia.mobappcreator.HelperClasses;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FormValidationTest {
    @Test
    public void emailNeedsANameAnAtAndADottedDomain() {
        assertTrue(FormValidation.IsValidEmail("ann.lee+news@mail.example.com"));
        // Each rejected string doubles as the assertion message, so a failure names the input that
        // got through.
        for (String bad : new String[] {"", "ann", "ann@", "@example.com", "ann@example", "ann lee@example.com", "ann@@example.com"})
            assertFalse(bad, FormValidation.IsValidEmail(bad));
    }

    @Test
    public void textLimitIncludesBothEnds() {
        // With limits 4 and 20, lengths 3 and 21 fail while 4 and 20 pass.
        assertFalse(FormValidation.textLimit("abc", 4, 20));
        assertTrue(FormValidation.textLimit("abcd", 4, 20));
        assertTrue(FormValidation.textLimit("abcdefghijklmnopqrst", 4, 20));
        assertFalse(FormValidation.textLimit("abcdefghijklmnopqrstu", 4, 20));
    }

    @Test
    public void hasTextNeedsMoreThanWhiteSpace() {
        assertTrue(FormValidation.hasText(" a "));
        assertFalse(FormValidation.hasText(""));
        assertFalse(FormValidation.hasText(" \t "));
    }

    @Test
    public void phoneNumberIsDigitsAndEmptyOnlyWhenNotRequired() {
        assertTrue(FormValidation.isPhoneNumber("0341", true));
        // The plus sign and the space each break the [0-9]+ match, so only an unbroken run of
        // digits passes.
        assertFalse(FormValidation.isPhoneNumber("+34", true));
        assertFalse(FormValidation.isPhoneNumber("600 123", true));
        assertFalse(FormValidation.isPhoneNumber("", true));
        assertTrue(FormValidation.isPhoneNumber("", false));
    }
}
