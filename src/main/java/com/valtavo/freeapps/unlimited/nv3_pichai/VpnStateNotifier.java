package com.valtavo.freeapps.unlimited.nv3_pichai;

import android.content.Context;

import com.valtavo.freeapps.unlimited.core.LocalVpnService;
import com.valtavo.freeapps.unlimited.d.VpnStateManager;

public class VpnStateNotifier {
    /**
     * The context argument is not read. The state follows LocalVpnService.isTunnelUp alone:
     * CONNECTED when set, otherwise VPN_OFF.
     */
    public static void updateState(Context context){
        if(LocalVpnService.isTunnelUp){
            VpnStateManager.getInstance().setState(VpnStateManager.VpnState.CONNECTED);
        } else{
            VpnStateManager.getInstance().setState(VpnStateManager.VpnState.VPN_OFF);
        }

    }
}
