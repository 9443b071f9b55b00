package com.rallalia.mobappcreator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.EditText;

import com.rallalia.mobappcreator.Login.RegisterFormView;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** Runs the app under Robolectric, pointed at the server stand-in of stubs/ on a free local port. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithStandIn {
    protected static StandInServer server;

    @BeforeClass
    public static void startStandIn() throws IOException {
        // Port 0 lets the system pick a free port, so runs do not clash.
        server = new StandInServer(0);
    }

    @Before
    public void pointAtStandIn() {
        // Runs before each test, because a test may have pointed the app at
        // errWithoutDescription's server.
        System.setProperty("mobappcreator.server", server.address());
    }

    /** Points the app at a server that answers {"status":"err"} alone. */
    protected static HttpServer errWithoutDescription() throws IOException {
        // Port 0 picks a free port. A backlog of 0 uses the system default.
        HttpServer bare = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        bare.createContext("/", exchange -> {
            // Length 0 sends a chunked body of any length.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("{\"status\":\"err\"}".getBytes());
            exchange.close();
        });
        bare.start();
        // WebService.connect swaps SERVER for this address, so every call of the app reaches this
        // server.
        System.setProperty("mobappcreator.server", "http://127.0.0.1:" + bare.getAddress().getPort());
        return bare;
    }

    @AfterClass
    public static void stopStandIn() {
        // Clearing the property keeps later test classes off a stopped server.
        server.stop();
        System.clearProperty("mobappcreator.server");
    }

    /** Idles the main looper until done holds, so that an AsyncTask's onPostExecute can run. */
    protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Fails the test after 20 s instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The pause gives the AsyncTask's background thread time to finish its call.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the post that the progress dialog shows has ended. */
    protected static void awaitPost() throws InterruptedException {
        // Needs a dialog to have been shown, as every post shows one.
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The colour that the screen's action bar shows. */
    protected static int actionBarColour(Activity screen) {
        // A 4-by-4 bitmap is enough for a solid background. Pixel (1,1) gives ARGB, e.g.
        // 0xFF3F51B5.
        Bitmap shown = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        Drawable background = screen.findViewById(R.id.action_bar_container).getBackground();
        background.setBounds(0, 0, 4, 4);
        background.draw(new Canvas(shown));
        return shown.getPixel(1, 1);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Fills page one of the form and presses Next. */
    protected static void next(RegisterFormView form, String email, String pass, String name) {
        // Page one's email, password and name fields, then logo_b, which is Next.
        type(form, R.id.login_pass_cnt, email);
        type(form, R.id.next_button, pass);
        type(form, R.id.confirm_button, name);
        form.findViewById(R.id.logo_b).performClick();
    }

    /** Fills both pages of a new RegisterFormView and confirms; returns it once the post has ended. */
    protected static RegisterFormView signUp(String email, String pass, String name) throws InterruptedException {
        // A new form each call, so earlier sign-ups leave nothing typed behind.
        RegisterFormView form = Robolectric.buildActivity(RegisterFormView.class).setup().get();
        next(form, email, pass, name);
        // City, school and a birthdate typed in the picker's yyyy-MM-dd form.
        type(form, R.id.forgot_pass, "Lyon");
        type(form, R.id.login_city_cnt, "Lycee du Parc");
        type(form, R.id.login_school_cnt, "2001-03-05");
        // Confirms page two, which starts the post.
        form.findViewById(R.id.viewflipper).performClick();
        awaitPost();
        return form;
    }
}
