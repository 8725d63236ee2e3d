/*
 * Drives MainActivity in Robolectric, with VpnDevice's shadows for VpnService and its Builder,
 * against the Backend from Host. Its fields set the served node JSON, which health checks fail,
 * which requests stall, and the count of list requests. Connection tests tap the status image and
 * wait until the VPN is connected to a given server port. Parsing tests call NodeManager.fetch
 * directly. NodeManager, ServerLocation and LocalVpnService hold static or singleton state, so
 * open resets it and close waits for the service to stop, keeping each test from seeing the last
 * one's state.
 */
package com.valtavo.freeapps.unlimited;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtavo.freeapps.unlimited.core.LocalVpnService;
import com.valtavo.freeapps.unlimited.d.ConnectionMonitor;
import com.valtavo.freeapps.unlimited.d.VpnStateManager;
import com.valtavo.freeapps.unlimited.d.VpnStateManager.VpnState;
import com.valtavo.freeapps.unlimited.host.Backend;
import com.valtavo.freeapps.unlimited.host.VpnDevice;
import com.valtavo.freeapps.unlimited.nv3_pichai.HttpClient;
import com.valtavo.freeapps.unlimited.nv3_pichai.NodeCallback;
import com.valtavo.freeapps.unlimited.nv3_pichai.NodeManager;
import com.valtavo.freeapps.unlimited.nv3_pichai.i.ServerLocation;
import com.valtavo.freeapps.unlimited.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Connect, fail over, watch, disconnect and post through MainActivity, with the backend stand-in;
 * NodeManager's rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VpnDevice.BuilderShadow.class, VpnDevice.ServiceShadow.class})
public class FlowsTest {
    private final NodeManager nodes = NodeManager.getInstance();
    private Backend backend;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void open() throws Exception {
        backend = Host.backend();
        // Tests change these hooks, so each starts with no failed checks and no stalled requests.
        backend.failCheck = () -> false;
        backend.stall = request -> false;
        // NodeManager is a shared singleton; clearing its list and loading flag lets each test
        // fetch from scratch.
        nodes.nodes.clear();
        nodes.loading = false;
        for (ServerLocation location : ServerLocation.values()) {
            location.setServers(null);
        }
        // Every test starts with Optimal chosen and no servers assigned to any location.
        ServerLocation.OPTIMAL.setSelection(ServerLocation.SelectionState.CHOOSED);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    @After
    public void close() throws Exception {
        // Drives the activity through its end of life, then clears vpnEnabled so the service loop
        // exits. It waits up to 5 s for isVPN_ON to drop.
        controller.pause().stop().destroy();
        LocalVpnService.vpnEnabled = false;
        Host.until(() -> !LocalVpnService.isVPN_ON, 5000);
    }

    // The same form NodeManager stores: fetching node(1001, ...) leaves server(1001) in
    // nodes.nodes.
    static String server(int port) {
        return "ss://aes-256-gcm:pw@127.0.0.1:" + port;
    }

    static String node(int port, String country) {
        return "{\"method\":\"aes-256-gcm\",\"password\":\"pw\",\"ip\":\"127.0.0.1\",\"port\":\"" + port
                + "\",\"country\":\"" + country + "\"}";
    }

    // All three must hold: the state is CONNECTED, the chosen server has this port, and the
    // service loop is running.
    private boolean on(int port) {
        return VpnStateManager.getInstance().getState() == VpnState.CONNECTED
                && server(port).equals(LocalVpnService.selectedServer) && LocalVpnService.isVPN_ON;
    }

    private void tapAndWaitFor(int port) throws InterruptedException {
        main.statusImage.performClick();
        Host.until(main, () -> on(port), 15000);
    }

    private String label() {
        return ((TextView) main.findViewById(R.id.country_name)).getText().toString();
    }

    private int flag() {
        return shadowOf(((ImageView) main.findViewById(R.id.flag)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void connectShowsTheServersCountryInOptimal() throws Exception {
        backend.nodes = "[" + node(1001, "us") + "," + node(1002, "jp") + "]";
        tapAndWaitFor(1001);
        // Under Optimal, a "us" server shows the label "Usa" and the USA flag.
        assertEquals("Usa", label());
        assertEquals(R.drawable.v3usa, flag());
        assertEquals(R.drawable.nv3_connected, main.statusImage.getImageResource());
    }

    @Test
    public void connectTakesAServerOfTheChosenCountry() throws Exception {
        // With Japan chosen, connecting skips the "us" server listed first and takes port 1002.
        ServerLocation.JAPAN.setSelection(ServerLocation.SelectionState.CHOOSED);
        backend.nodes = "[" + node(1001, "us") + "," + node(1002, "jp") + "]";
        tapAndWaitFor(1002);
    }

    @Test
    public void aServerOfAnotherCountryKeepsOptimal() throws Exception {
        // "fr" matches no location, so the connection still succeeds but the label stays Optimal.
        backend.nodes = "[" + node(1003, "fr") + "]";
        tapAndWaitFor(1003);
        assertEquals("Optimal", label());
    }

    @Test
    public void withoutNetworkATapDoesNothing() throws Exception {
        // With no active network, a tap must leave the state VPN_OFF, ask for no VPN permission
        // and start no service.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.statusImage.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VpnState.VPN_OFF, VpnStateManager.getInstance().getState());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aFailedCheckMovesToTheNextServerAndAnEmptyListIsFetchedAgain() throws Exception {
        backend.nodes = "[]";
        int requests = backend.listRequests.get();
        main.statusImage.performClick();
        // At least two list requests prove that an empty answer triggers another fetch. Then 1001
        // fails its check, so the connection lands on 1002.
        Host.until(main, () -> backend.listRequests.get() >= requests + 2, 10000);
        backend.failCheck = () -> server(1001).equals(LocalVpnService.selectedServer);
        backend.nodes = "[" + node(1001, "us") + "," + node(1002, "us") + "]";
        Host.until(main, () -> on(1002), 15000);
    }

    @Test
    public void aCheckWithNoAnswerMovesToTheNextServer() throws Exception {
        // Only health-check requests stall, and only while 1001 is chosen, so the unanswered check
        // pushes the connection on to 1002.
        backend.stall = request -> request.contains("/generate_204") && server(1001).equals(LocalVpnService.selectedServer);
        backend.nodes = "[" + node(1001, "us") + "," + node(1002, "us") + "]";
        tapAndWaitFor(1002);
    }

    @Test
    public void theMonitorsFailedCheckMovesOnAndASecondConnectionIsWatched() throws Exception {
        // Waits for any monitor left from an earlier test to finish first. After that, every
        // connected server but 1002 fails its check.
        Host.until(() -> !ConnectionMonitor.running, 25000);
        backend.failCheck = () -> VpnStateManager.getInstance().getState() == VpnState.CONNECTED
                && !server(1002).equals(LocalVpnService.selectedServer);
        backend.nodes = "[" + node(1001, "us") + "," + node(1002, "us") + "]";
        tapAndWaitFor(1002);

        // The tap disconnects. With 1003 listed first and failing, reaching 1002 again shows that
        // the second connection is handled the same way.
        main.statusImage.performClick();
        Host.until(main, () -> !ConnectionMonitor.running, 25000);
        backend.nodes = "[" + node(1003, "us") + "," + node(1002, "us") + "]";
        tapAndWaitFor(1002);
    }

    @Test
    public void tapWhileConnectedDisconnects() throws Exception {
        backend.nodes = "[" + node(1001, "jp") + "]";
        tapAndWaitFor(1001);
        // A tap while connected must end the service and restore the off image, the Optimal label
        // and the Optimal flag.
        main.statusImage.performClick();
        Host.until(main, () -> !LocalVpnService.isVPN_ON, 5000);
        assertEquals(VpnState.VPN_OFF, VpnStateManager.getInstance().getState());
        assertEquals(R.drawable.nvnv3_off, main.statusImage.getImageResource());
        assertEquals("Optimal", label());
        assertEquals(R.drawable.nvvn_v3optimal, flag());
    }

    @Test
    public void postReturnsTheAnswer() {
        // Expects the echoed body with a newline in front of it.
        assertEquals("\nhello", HttpClient.post(main, "https://backend.invalid/echo", "hello"));
    }

    // Records which callbacks fire, in order, and returns once NodeManager's loading flag clears.
    private List<String> fetch(String json) throws InterruptedException {
        List<String> heard = new ArrayList<>();
        backend.nodes = json;
        nodes.fetch(main, new NodeCallback() {
            @Override public void onLoaded() {
                heard.add("loaded");
            }

            @Override public void onEmpty() {
                heard.add("empty");
            }
        });
        Host.until(() -> !nodes.loading, 10000);
        return heard;
    }

    @Test
    public void emptyArrayKeepsTheListAndAMissingKeyStopsTheParse() throws Exception {
        fetch("[" + node(1001, "us") + "]");
        // An empty array still reports "loaded" but keeps the previous list.
        assertEquals(List.of("loaded"), fetch("[]"));
        assertEquals(List.of(server(1001)), nodes.nodes);

        // An entry missing its keys stops the parse. The entry before it is kept, the one after is
        // dropped, and no callback fires.
        assertEquals(List.of(), fetch("[" + node(1002, "us") + ",{\"method\":\"m\"}," + node(1003, "us") + "]"));
        assertEquals(List.of(server(1002)), nodes.nodes);
    }

    @Test
    public void aListWithNoAnswerEndsTheFetchAndTheNextOneLoads() throws Exception {
        backend.stall = request -> true;
        // A stalled list request ends the fetch with "empty" and clears loading, so the next fetch
        // runs and loads.
        assertEquals(List.of("empty"), fetch("[" + node(1001, "us") + "]"));
        backend.stall = request -> false;
        assertEquals(List.of("loaded"), fetch("[" + node(1001, "us") + "]"));
    }

    @Test
    public void countryCodesMatchInAnyCaseAndOthersAreDropped() throws Exception {
        // "JP" matches Japan despite its case, "de" goes to GREMANY and "fr" to no location, yet
        // all three stay in nodes.
        fetch("[" + node(1001, "JP") + "," + node(1002, "de") + "," + node(1003, "fr") + "]");
        assertEquals(List.of(server(1001)), ServerLocation.JAPAN.getServers());
        assertEquals(List.of(server(1002)), ServerLocation.GREMANY.getServers());
        assertTrue(ServerLocation.USA.getServers().isEmpty());
        assertNull(nodes.findCountry(server(1003)));
        assertEquals(3, nodes.nodes.size());

        // With Optimal set to NO_CHOOSED and no other country chosen, getSelectedCountry still
        // returns Optimal without marking it CHOOSED again.
        ServerLocation.OPTIMAL.setSelection(ServerLocation.SelectionState.NO_CHOOSED);
        assertEquals(ServerLocation.OPTIMAL, nodes.getSelectedCountry());
        assertFalse(ServerLocation.OPTIMAL.getSelection() == ServerLocation.SelectionState.CHOOSED);
    }
}
