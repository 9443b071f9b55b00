/*
 * Checks MainConfig's background detection together with the config refresh. A pause longer than
 * the transition window marks the app as backgrounded, and the resume after it fetches the
 * server's config for later screens; a pause followed at once by a resume leaves the shipped
 * config object in place. Each test sets up a fresh RegisterFormView.
 */
package com.rallalia.mobappcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rallalia.mobappcreator.Login.RegisterFormView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class ConfigRefreshTest extends WithStandIn {
    private final MainConfig app = (MainConfig) RuntimeEnvironment.getApplication();
    private final ActivityController<RegisterFormView> screen = Robolectric.buildActivity(RegisterFormView.class).setup();

    @Test
    public void aLongPauseFetchesTheConfigForLaterScreens() throws InterruptedException {
        screen.pause();
        // 2500 ms is longer than MainConfig's 2000 ms window, so its timer has had time to fire.
        Thread.sleep(2500);
        assertTrue(app.wasInBackground);
        screen.resume();
        // The fetch stores its result only in onPostExecute on the main thread, so the looper must
        // be idled until the new colour shows.
        idleUntil(() -> app.getWs().getConfig().getNavigationBarColor().equals("E91E63"));
        assertEquals("Please wait...", app.getWs().getLoginVCSection().getWaitingMessage());

        RegisterFormView later = Robolectric.buildActivity(RegisterFormView.class).setup().get();
        assertEquals(0xFFE91E63, actionBarColour(later));
    }

    @Test
    public void aQuickSwitchFetchesNothing() throws InterruptedException {
        WsConfig shipped = app.getWs();
        screen.pause();
        screen.resume();
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.wasInBackground);
        assertSame(shipped, app.getWs());
    }
}
