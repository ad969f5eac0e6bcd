/*
 * isAvailable answers false until setContext has stored a context, so calls made before that
 * report no network.
 */
package com.daldetro.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the system has a connected active network. AudioCacheService hands it the
 * application context when it is created.
 */
public final class NetworkChecker {

    private static Context context;

    private NetworkChecker() { }

    static void setContext(final Context applicationContext) {
        context = applicationContext;
    }

    @SuppressWarnings("deprecation")
    public static boolean isAvailable() {
        if (context == null) return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A missing connectivity manager or no active network also counts as unavailable, as does
        // a network that is still connecting.
        return info != null && info.isConnected();
    }
}
