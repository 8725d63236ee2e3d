/*
 * Constructing a DebugHelper writes one log line with the activity, the current VpnStateManager
 * state and LocalVpnService.selectedServer, which prints as "null" when unset.
 */
package com.valtavo.freeapps.unlimited.core;

import com.valtavo.freeapps.unlimited.d.VpnStateManager;
import com.valtavo.freeapps.unlimited.nv3_pichai.Logger;
import com.valtavo.freeapps.unlimited.ui.MainActivity;

/**
 * Logs the main screen's VPN state when debugging is enabled.
 */
public class DebugHelper {
    public static boolean enabled = false;

    public DebugHelper(MainActivity activity) {
        Logger.log("debug " + activity + " state " + VpnStateManager.getInstance().getState()
                + " server " + LocalVpnService.selectedServer);
    }
}
