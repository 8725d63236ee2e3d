/*
 * Checks the VPN service's status reports and its stop path under Robolectric, with VpnDevice's
 * shadows in place of the platform's VPN builder and service. Starting the service should bring a
 * single "running true" report to a registered listener and set all three static flags. Clearing
 * vpnEnabled should then bring "stopped false", clear both flags and make the service stop itself.
 * Host.until advances the main looper between checks so the service's posted work can run.
 */
package com.valtavo.freeapps.unlimited;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.valtavo.freeapps.unlimited.core.LocalVpnService;
import com.valtavo.freeapps.unlimited.host.VpnDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VpnDevice.BuilderShadow.class, VpnDevice.ServiceShadow.class})
public class LocalVpnServiceTest {
    // Callbacks append while the test thread polls and reads, so the list must allow reads
    // alongside writes.
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final LocalVpnService.VpnStatusListener listener = new LocalVpnService.VpnStatusListener() {
        @Override public void onVpnStatusChanged(String status, Boolean isRunning) {
            heard.add(status + " " + isRunning);
        }

        @Override public void onVpnError(String message) {
            heard.add(message);
        }
    };

    // The listener registry and vpnEnabled are static, so both are reset here or they would reach
    // the next test.
    @After
    public void stop() {
        LocalVpnService.unregisterListener(listener);
        LocalVpnService.vpnEnabled = false;
    }

    @Test
    public void startsReportsAndStops() throws Exception {
        LocalVpnService.registerListener(listener);
        LocalVpnService service = Robolectric.buildService(LocalVpnService.class).create().startCommand(0, 1).get();
        // Waiting for the first report, then checking it is the only one, catches a duplicate or
        // early stopped report.
        Host.until(() -> !heard.isEmpty(), 5000);
        assertEquals(List.of("running true"), heard);
        assertTrue(LocalVpnService.isVPN_ON && LocalVpnService.isTunnelUp && LocalVpnService.vpnEnabled);

        // Clearing the static flag is the only stop request made, so a second report can come only
        // from the service reacting to it.
        LocalVpnService.vpnEnabled = false;
        Host.until(() -> heard.size() == 2, 5000);
        assertEquals("stopped false", heard.get(1));
        assertFalse(LocalVpnService.isVPN_ON || LocalVpnService.isTunnelUp);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
