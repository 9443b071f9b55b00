package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.rallalia.mobappcreator.HelperClasses.WebService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
    public static MainConfig getAppConfig(Activity activity) {
        // Throws ClassCastException unless the app's Application is MainConfig.
        return (MainConfig) activity.getApplication();
    }

    /** The address of one of the app's images on the server; width and height ask for its size. */
    public static String makeImageURL(MainConfig appState, String image, int width, int height) {
        // E.g. image "logo.png" at 64 by 40 gives API_URL + "images/<user>/logo.png?w=64&h=40".
        return WebService.API_URL + "images/" + appState.getAppUser() + "/" + image + "?w=" + width + "&h=" + height;
    }

    /**
     * The image at url, from the app's cache file for it, which is downloaded first when missing.
     * Null when it can't be had.
     */
    public static Drawable loadDrawableFromFile(Context context, MainConfig appState, String url) {
        // The name comes from the whole url, w and h included, so each size asked for gets its own
        // file.
        File file = new File(context.getCacheDir(), "img_" + Integer.toHexString(url.hashCode()));
        if (!file.exists()) {
            // Downloads to a ".part" file and renames it when complete, so a broken download never
            // leaves a file that exists() would accept.
            File part = new File(file.getPath() + ".part");
            try (InputStream in = WebService.connect(url, null).getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            } catch (IOException e) {
                // A leftover ".part" file is overwritten on the next try, because FileOutputStream
                // truncates it.
                return null;
            }
            if (!part.renameTo(file))
                return null;
        }
        return Drawable.createFromPath(file.getPath());
    }
}
