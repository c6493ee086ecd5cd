/*
 * Answers connectivity questions through the ConnectivityManager of the running application, which
 * is found by reflection on each call. A failed lookup becomes an IllegalStateException, so these
 * methods throw rather than report no network.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network state the cache code asks for. Its callers hand in no Context, so the running
 * application is looked up through ActivityThread.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean isNetworkAvailable() {
        // getActiveNetworkInfo is null when no network is active, which counts as unavailable.
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Queued tracks are fetched by themselves only over a network that isn't metered, so mobile
     * data is spent on explicit downloads alone.
     */
    public static boolean isAutoDownloadAllowed() {
        // The second lookup runs only when a network is connected.
        return isNetworkAvailable() && !connectivity().isActiveNetworkMetered();
    }

    private static ConnectivityManager connectivity() {
        try {
            Context application = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
