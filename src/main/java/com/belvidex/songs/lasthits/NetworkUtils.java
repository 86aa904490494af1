/*
 * Answers connectivity questions from the active network that ConnectivityManager reports, using
 * the application context the framework holds. With no service or no active network, every answer
 * is false.
 */
package com.belvidex.songs.lasthits;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connection, from Android's ConnectivityManager.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    private static NetworkInfo getActiveNetworkInfo() {
        //The app's context, as the framework holds it
        Context context = ActivityThread.currentApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isOnline() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        // Only the active network is checked: a connected Wi-Fi network that isn't the default
        // network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
