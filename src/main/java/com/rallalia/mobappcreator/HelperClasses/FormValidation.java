package com.rallalia.mobappcreator.HelperClasses;

import android.util.Patterns;

/** The rules that the sign-up forms check their fields with. */
public class FormValidation {
    /**
     * Null gives false. The pattern wants a dotted domain, so "ann@example" fails.
     */
    public static boolean IsValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** True when text has from min to max characters, both included. */
    public static boolean textLimit(String text, int min, int max) {
        // length counts UTF-16 units, so a character outside the BMP counts as 2.
        return text != null && text.length() >= min && text.length() <= max;
    }

    /** True when text holds more than white space. */
    public static boolean hasText(String text) {
        // trim drops only characters up to U+0020, tabs included.
        return text != null && text.trim().length() > 0;
    }

    /** True when text is digits only; an empty text passes only when it isn't required. */
    public static boolean isPhoneNumber(String text, boolean required) {
        if (text == null || text.isEmpty())
            return !required;
        // matches needs the whole text to be ASCII digits, so "+34" and "600 123" fail.
        return text.matches("[0-9]+");
    }
}
