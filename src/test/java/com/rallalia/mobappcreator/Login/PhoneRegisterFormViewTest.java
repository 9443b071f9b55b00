/*
 * Drives PhoneRegisterFormView, opened with email, pass and name extras, through refused input, a
 * successful post, server errors and the skip button. Outcomes are read from toasts and from
 * whether the screen finishes. A successful post needs an account the server knows, so that test
 * first signs up through RegisterFormView and opens the phone screen with the intent that step
 * started.
 */
package com.rallalia.mobappcreator.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.rallalia.mobappcreator.R;
import com.rallalia.mobappcreator.WithStandIn;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PhoneRegisterFormViewTest extends WithStandIn {
    private static final String BAD_PHONE = "Please enter a valid area code and phone number";

    @Test
    public void greetsByNameAndRefusesABadAreaCodeThenABadNumber() {
        PhoneRegisterFormView phone = open("e@example.com", "Ann");
        assertEquals("Hello Ann", ((TextView) phone.findViewById(R.id.prize)).getText().toString());

        // The pairs cover a one-digit area code, a letter in the area code, a four-digit number
        // and a letter in the number.
        String[][] refused = {{"3", "600123"}, {"34a", "600123"}, {"34", "6001"}, {"34", "60012x"}};
        for (String[] values : refused) {
            type(phone, R.id.phone_edit, values[0]);
            type(phone, R.id.enter_phone, values[1]);
            phone.findViewById(R.id.viewflipper).performClick();
            assertEquals(BAD_PHONE, ShadowToast.getTextOfLatestToast());
        }
        // One toast per pair shows that each click was refused exactly once.
        assertEquals(refused.length, ShadowToast.shownToastCount());
        assertFalse(phone.isFinishing());
    }

    @Test
    public void addsThePhoneOfTheAccountMadeInStepOne() throws InterruptedException {
        PhoneRegisterFormView phone = open(shadowOf(signUp("eve@example.com", "secret", "Eve")).getNextStartedActivity());
        post(phone, "34", "600123456");
        assertTrue(phone.isFinishing());
    }

    @Test
    public void showsTheServersDescriptionForAnUnknownAccount() throws Exception {
        // The server's answer for an unknown account carries a description, which the screen shows
        // as it comes.
        PhoneRegisterFormView phone = open("nobody@example.com", "No");
        post(phone, "34", "600123456");
        assertEquals("No account has this email and password", ShadowToast.getTextOfLatestToast());

        // Three posts give three toasts: first the server's description, then an error without
        // one, then no answer at all once the bare server has stopped and its port refuses
        // connections.
        HttpServer bare = errWithoutDescription();
        post(phone, "34", "600123456");
        bare.stop(0);
        post(phone, "34", "600123456");
        assertEquals("Something went wrong, please try again", ShadowToast.getTextOfLatestToast());
        assertEquals(3, ShadowToast.shownToastCount());
        assertFalse(phone.isFinishing());
    }

    @Test
    public void skipFinishes() {
        PhoneRegisterFormView phone = open("e@example.com", "Ann");
        phone.findViewById(R.id.register_btn).performClick();
        assertTrue(phone.isFinishing());
    }

    private static PhoneRegisterFormView open(String email, String name) {
        return open(new Intent().putExtra("email", email).putExtra("pass", "secret").putExtra("name", name));
    }

    private static PhoneRegisterFormView open(Intent extras) {
        return Robolectric.buildActivity(PhoneRegisterFormView.class, extras).setup().get();
    }

    /**
     * Returns only after the progress dialog closes, so callers can assert on the toast or
     * finishing state that the post leaves.
     */
    private static void post(PhoneRegisterFormView phone, String area, String number) throws InterruptedException {
        type(phone, R.id.phone_edit, area);
        type(phone, R.id.enter_phone, number);
        phone.findViewById(R.id.viewflipper).performClick();
        awaitPost();
    }
}
