/*
 * Checks that both sign-up screens take their look from the config: the action bar's title, up
 * arrow, colour and logo, and the images fetched from the server, recognised by the icon's size.
 * It also checks that the up button and back on page one close RegisterFormView.
 */
package com.rallalia.mobappcreator.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;

import com.rallalia.mobappcreator.R;
import com.rallalia.mobappcreator.WithStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ThemedScreensTest extends WithStandIn {
    @Test
    public void bothScreensOpenThemedFromTheConfig() {
        RegisterFormView register = Robolectric.buildActivity(RegisterFormView.class).setup().get();
        assertThemed(register, "Sign up");
        assertIcon(((ImageView) register.findViewById(R.id.logo)).getDrawable());
        assertIcon(((ImageView) register.findViewById(R.id.login_calendar_cnt)).getDrawable());
        // This image only has to be present; it isn't checked against the icon.
        assertTrue(((ImageView) register.findViewById(R.id.username_edit)).getDrawable() != null);

        Intent intent = new Intent().putExtra("email", "ann@example.com").putExtra("pass", "secret").putExtra("name", "Ann");
        assertThemed(Robolectric.buildActivity(PhoneRegisterFormView.class, intent).setup().get(), "Your phone");
    }

    @Test
    public void upAndBackOnPageOneLeaveTheScreen() {
        RegisterFormView up = Robolectric.buildActivity(RegisterFormView.class).setup().get();
        // clickMenuItem with android.R.id.home sends the same menu item that a press on the up
        // arrow does.
        shadowOf(up).clickMenuItem(android.R.id.home);
        assertTrue(up.isFinishing());

        RegisterFormView back = Robolectric.buildActivity(RegisterFormView.class).setup().get();
        back.onBackPressed();
        assertTrue(back.isFinishing());
    }

    private static void assertThemed(ActionBarActivity screen, String title) {
        ActionBar bar = screen.getSupportActionBar();
        assertEquals(title, bar.getTitle());
        // DISPLAY_HOME_AS_UP is one bit of the display options, so masking it shows whether the up
        // arrow is on, whatever the other flags are.
        assertNotEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // actionBarColour returns an ARGB pixel, so the expected value carries an FF alpha byte
        // ahead of the colour 3F51B5.
        assertEquals(0xFF3F51B5, actionBarColour(screen));
        assertIcon(((Toolbar) screen.findViewById(R.id.action_bar)).getLogo());
    }

    /** The stand-in's icon, stubs/icon.png, is 64 by 40. */
    private static void assertIcon(Drawable drawable) {
        // The casts need the drawable to be a BitmapDrawable; any other kind fails the test with
        // ClassCastException.
        assertEquals(64, ((BitmapDrawable) drawable).getBitmap().getWidth());
        assertEquals(40, ((BitmapDrawable) drawable).getBitmap().getHeight());
    }
}
