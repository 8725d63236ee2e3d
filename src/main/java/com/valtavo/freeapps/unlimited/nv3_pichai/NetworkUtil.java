/*
 * Answers connectivity questions from ConnectivityManager's active network and starts node-list
 * fetches through NodeManager. isNetworkAvailable and isOnline return the same answer as
 * isNetworkConnected. onNetworkConnected fetches only when the device is connected and NodeManager
 * holds no nodes.
 */
package com.valtavo.freeapps.unlimited.nv3_pichai;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
    /**
     * True when the active network is connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network counts as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isNetworkConnected(context);
    }

    public static boolean isOnline(Context context) {
        return isNetworkConnected(context);
    }

    /**
     * A refresh is worth it when the network is up and no node list is held.
     */
    public static boolean shouldRefresh(Context context) {
        return isNetworkConnected(context) && NodeManager.getInstance().nodes.isEmpty();
    }

    public static void refresh(Context context) {
        // The null callback means no caller hears whether the fetch loaded or came back empty.
        NodeManager.getInstance().fetch(context, null);
    }

    public static void refreshNetwork(Context context) {
        refresh(context);
    }

    public static void onNetworkConnected(Context context) {
        if (shouldRefresh(context)) {
            refresh(context);
        }
    }

    public static void handleOffline(Context context) {
        if (!isOnline(context)) {
            Logger.log("network offline");
        }
    }
}
