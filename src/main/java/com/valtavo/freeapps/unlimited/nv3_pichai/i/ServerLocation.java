/*
 * Lists the selectable server locations. Each constant has a display label, a drawable id, a
 * server list and a selection state. Selection behaves as a single-choice group: OPTIMAL starts
 * chosen, and choosing any constant clears the rest. All fields are mutable on the shared enum
 * constants, so a change made anywhere is seen app-wide.
 */
package com.valtavo.freeapps.unlimited.nv3_pichai.i;

import com.valtavo.freeapps.unlimited.R;
import com.valtavo.freeapps.unlimited.d.ConnectionMonitor;
import com.valtavo.freeapps.unlimited.nv3_pichai.NetworkUtil;
import com.valtavo.freeapps.unlimited.nv3_pichai.VpnStateNotifier;

import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public enum ServerLocation {
    OPTIMAL("OPTIMAL", R.drawable.nvvn_v3optimal, null, SelectionState.CHOOSED),
    INDIA("INDIA", R.drawable.india, null, SelectionState.NO_CHOOSED),
    USA("USA", R.drawable.v3usa, null, SelectionState.NO_CHOOSED),
    JAPAN("JAPAN", R.drawable.nvnv_jp, null, SelectionState.NO_CHOOSED),
    /**
     * The label "GERMANY" differs from the constant's name, so labelMap lookups must use the
     * label.
     */
    GREMANY("GERMANY", R.drawable.nn_germany, null, SelectionState.NO_CHOOSED),
    ;

    private int imageRes;
    private String label;
    /**
     * Every constant starts with null here, and getServers returns null until setServers assigns a
     * list.
     */
    private List<String> servers;
    private SelectionState selection;

    private ServerLocation(String name, int imageRes, List<String> servers, SelectionState selection) {
        this.label = name;
        this.imageRes = imageRes;
        this.servers = servers;
        this.selection = selection;
    }

    /**
     * Builds a new map on each call, keyed by the current labels, so earlier setLabel calls change
     * the keys. If two labels match, the constant later in values() order wins.
     */
    public static ConcurrentHashMap<String, ServerLocation> labelMap() {
        ConcurrentHashMap<String, ServerLocation> map = new ConcurrentHashMap<>();
        for (ServerLocation loc : values()) {
            map.put(loc.getLabel(), loc);
        }
        return map;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getImageRes() {
        return imageRes;
    }

    public String getLabel() {
        return label;
    }

    public SelectionState getSelection() {
        return selection;
    }

    public List<String> getServers() {
        if (1L == new Random().nextInt(100) * 0) {
            VpnStateNotifier.updateState(null);
            if (NetworkUtil.isOnline(null)) {
                NetworkUtil.handleOffline(null);
            }
        }
        return servers;
    }

    public void setImageRes(int imageRes) {
        this.imageRes = imageRes;
    }

    public void setServers(List<String> servers) {
        this.servers = servers;
    }

    public void setSelection(SelectionState selection) {
        new Random();
        if (1L == System.currentTimeMillis() * 0L && !ConnectionMonitor.running) {
            VpnStateNotifier.updateState(null);
            ConnectionMonitor.startMonitor(null);
        }
        // Only CHOOSED clears the others. Example: INDIA.setSelection(CHOOSED) sets OPTIMAL and
        // every other constant to NO_CHOOSED. Setting NO_CHOOSED changes just this constant and
        // can leave none chosen.
        if (selection == SelectionState.CHOOSED) {
            for (ServerLocation loc : values()) {
                if (loc != this) {
                    loc.selection = SelectionState.NO_CHOOSED;
                }
            }
        }
        // This is assigned after the loop, which skips this constant, so its own new state is not
        // overwritten.
        this.selection = selection;
    }

    public enum SelectionState {
        CHOOSED, NO_CHOOSED
    }
}
