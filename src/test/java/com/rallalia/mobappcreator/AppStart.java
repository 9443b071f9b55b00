/*
 * Finds the launcher activity through the launch intent that the package manager gives, takes it
 * through its lifecycle with Robolectric's setup, and then walks its view tree depth first. For
 * each visible field, button and the logo it prints one line. WithStandIn's @Before has already
 * pointed the app at the local server.
 */
package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: launches the manifest's launcher activity under Robolectric, against the
 * server stand-in of stubs/, and prints what its screen shows. Not one of the tests: run it with
 * the README's start command.
 */
public class AppStart extends WithStandIn {
    @Test
    public void start() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException when the launcher isn't an Activity, and the next
        // line's cast further needs it to be an ActionBarActivity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActionBarActivity screen = (ActionBarActivity) Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("Screen: " + launcher.getSimpleName());
        // toHexString keeps the pixel's alpha byte, so an opaque bar drawn as 0xFF3F51B5 prints as
        // #FF3F51B5.
        System.out.println("Title: " + screen.getSupportActionBar().getTitle()
                + ", action bar colour: #" + Integer.toHexString(actionBarColour(screen)).toUpperCase());
        show(screen.findViewById(android.R.id.content));
    }

    private static void show(View view) {
        // Returning here also skips the view's children, so a hidden group hides its whole subtree
        // from the output.
        if (!view.isShown())
            return;
        if (view instanceof EditText)
            System.out.println("Field: " + ((EditText) view).getHint() + " [" + ((EditText) view).getText() + "]");
        else if (view instanceof Button)
            System.out.println("Button: " + ((Button) view).getText());
        else if (view.getId() == R.id.logo)
            System.out.println("Logo: " + (((ImageView) view).getDrawable() == null ? "not loaded" : "loaded"));
        // The instanceof check sits in the loop condition, so a leaf view simply runs no turns.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            show(((ViewGroup) view).getChildAt(i));
    }
}
