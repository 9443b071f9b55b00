package com.rallalia.mobappcreator;

import android.app.Application;

import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The app's Application: holds the app's config, shipped in res/raw/config.json and refreshed by
 * AsyncConfRetrieve, and tells whether the app went to the background between two screens.
 */
public class MainConfig extends Application {
    /** How long the app may be between screens before it counts as gone to the background. */
    private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

    /**
     * Volatile because the Timer's own thread sets it and other threads read it.
     */
    public volatile boolean wasInBackground;
    /**
     * Volatile so that a config swapped in by setWs is seen by other threads.
     */
    private volatile WsConfig ws;
    private String user;
    private String hash;
    private Timer activityTransitionTimer;

    @Override
    public void onCreate() {
        super.onCreate();
        // The shipped config is read before any screen exists, so getWs is never null after start.
        try (Scanner in = new Scanner(getResources().openRawResource(R.raw.config), "UTF-8")) {
            JSONObject settings = (JSONObject) new JSONParser().parse(in.useDelimiter("\\A").next());
            user = (String) settings.get("user");
            hash = (String) settings.get("hash");
            // Throws when either part is missing, which stops the app from starting, as bad JSON
            // does below.
            ws = new WsConfig(settings);
        } catch (ParseException e) {
            throw new IllegalStateException("res/raw/config.json is not valid JSON", e);
        }
    }

    public WsConfig getWs() {
        return ws;
    }

    public void setWs(WsConfig ws) {
        this.ws = ws;
    }

    /** The settings file's "user"; getUser would clash with Context's own. */
    public String getAppUser() {
        return user;
    }

    public String getHash() {
        return hash;
    }

    public void startActivityTransitionTimer() {
        // A daemon timer, so a pending run does not keep the process alive.
        activityTransitionTimer = new Timer(true);
        activityTransitionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer's thread once 2000 ms pass without a stop.
                wasInBackground = true;
            }
        }, MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    /**
     * Clears wasInBackground whether the timer fired or not, so read the flag before calling this.
     */
    public void stopActivityTransitionTimer() {
        // Null until the first start.
        if (activityTransitionTimer != null)
            activityTransitionTimer.cancel();
        wasInBackground = false;
    }
}
