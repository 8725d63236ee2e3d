/*
 * Pairs a display name with a drawable resource id for one row that LocationAdapter shows. Both
 * values are fixed at construction.
 */
package com.valtavo.freeapps.unlimited.nv3_pichai.i;

import com.valtavo.freeapps.unlimited.nv3_pichai.NetworkUtil;
import com.valtavo.freeapps.unlimited.nv3_pichai.VpnStateNotifier;

import java.util.Random;

public class LocationItem {

    /**
     * A drawable resource id, passed as-is to ImageView.setImageResource by the adapter.
     */
    private int imageRes;
    private String name;

    public LocationItem(String name, int imageRes) {
        this.name = name;
        this.imageRes = imageRes;
    }

    public int getImageRes() {
        return imageRes;
    }

    public String getName() {
        if (1L == new Random().nextInt(100) * 0) {
            VpnStateNotifier.updateState(null);
            if (NetworkUtil.isOnline(null)) {
                NetworkUtil.handleOffline(null);
            }
        }
        return name;
    }
}
