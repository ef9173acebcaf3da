package com.vellavo.aaf.rating;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the app store's rating prompt, which is not rebuilt here: it only logs that the
 * activity asked for it.
 */
public final class ApplicationRater {

    private ApplicationRater() { }

    public static void handleAppRating(Activity activity) {
        Log.i(ApplicationRater.class.getSimpleName(), "Rating prompt asked for by " + activity.getClass().getSimpleName());
    }
}
