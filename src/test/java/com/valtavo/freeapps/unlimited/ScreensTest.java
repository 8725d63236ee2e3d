/*
 * Drives the splash ShanActivity and MainActivity under Robolectric, moving the main looper's
 * clock by hand to time the splash countdown. Each test gets a freshly set up MainActivity with
 * the Optimal location selected, then checks the start screen, the location list, and the toasts
 * for blocked actions. VpnStateManager and ServerLocation are shared singletons, so tests that
 * change them set them back.
 */
package com.valtavo.freeapps.unlimited;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valtavo.freeapps.unlimited.d.VpnStateManager;
import com.valtavo.freeapps.unlimited.nv3_pichai.i.ServerLocation;
import com.valtavo.freeapps.unlimited.ui.MainActivity;
import com.valtavo.freeapps.unlimited.ui.ShanActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void openMain() {
        // The selection is static and pickALocation moves it to USA, so it is restored before
        // setup, or the main screen would open on whichever location a test left selected.
        ServerLocation.OPTIMAL.setSelection(ServerLocation.SelectionState.CHOOSED);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Runs the work posted during setup so the views hold their final state before a test
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void closeMain() {
        controller.pause().stop().destroy();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private int flag() {
        // The flag is identified by the resource id its drawable came from, which is compared with
        // R.drawable ids.
        return shadowOf(((ImageView) main.findViewById(R.id.flag)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void splashCountsDownThenOpensMain() {
        ShanActivity splash = Robolectric.buildActivity(ShanActivity.class).setup().get();
        Button button = splash.findViewById(R.id.time_closed);
        // The countdown starts at two seconds: after 950 ms it reads "1s" and nothing has started;
        // after another 1100 ms, 2050 ms in all, MainActivity has started and the splash is
        // finishing.
        assertEquals("2s", button.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(950));
        assertEquals("1s", button.getText().toString());
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backOnTheSplashOpensNothingLater() {
        ActivityController<ShanActivity> splash = Robolectric.buildActivity(ShanActivity.class).setup();
        // Back, then destroying the splash, must cancel the countdown: 2100 ms covers the full two
        // seconds, yet nothing starts.
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void closeOpensMainAtOnce() {
        // Only created, not resumed, so no countdown time has passed and the start must come from
        // the click alone.
        ShanActivity splash = Robolectric.buildActivity(ShanActivity.class).create().get();
        Button button = splash.findViewById(R.id.time_closed);
        button.performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mainOpensOffWithOptimal() {
        assertEquals(VpnStateManager.VpnState.VPN_OFF, VpnStateManager.getInstance().getState());
        assertEquals(R.drawable.nvnv3_off, main.statusImage.getImageResource());
        assertTrue(main.statusImage.isEnabled());
        assertEquals("Optimal", text(R.id.country_name));
        assertEquals(R.drawable.nvvn_v3optimal, flag());
        assertNotNull(main.findViewById(R.id.adView));
        assertNotNull(((TextView) main.findViewById(R.id.country_name)).getTypeface());
    }

    @Test
    public void pickALocation() {
        main.findViewById(R.id.choosR).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.list_country).getVisibility());
        ListView list = main.findViewById(R.id.ImageListView);
        List<String> names = new ArrayList<>();
        int usa = -1;
        // Each row is built with a null convertView so every position gets its own view; the Usa
        // row is clicked as soon as it is found, with its position used as the id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.TextView_List)).getText().toString());
            if (names.get(i).equals("Usa")) {
                usa = i;
                list.performItemClick(row, i, i);
            }
        }
        assertTrue(names.containsAll(List.of("Optimal", "India", "Usa", "Japan", "Germany")));
        // Together with the containsAll check, exactly these five names and no other.
        assertEquals(5, names.size());
        assertTrue(usa >= 0);
        // The click must mark USA chosen, update the name and flag, and close the list back to the
        // main panel.
        assertEquals(ServerLocation.SelectionState.CHOOSED, ServerLocation.USA.getSelection());
        assertEquals("Usa", text(R.id.country_name));
        assertEquals(R.drawable.v3usa, flag());
        assertEquals(View.VISIBLE, main.findViewById(R.id.mainnn).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.list_country).getVisibility());

        // Opens the list again and leaves through its back button, which must show the main panel
        // without a click on any row.
        main.findViewById(R.id.choosR).performClick();
        main.findViewById(R.id.nodelist_back).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.mainnn).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.list_country).getVisibility());
    }

    @Test
    public void noSwitchWhileConnecting() {
        // The state is set on the shared singleton; idle lets the activity's update run before the
        // click, and the state is set back to VPN_OFF at the end so other tests start off.
        VpnStateManager.getInstance().setState(VpnStateManager.VpnState.CONTECTING);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.choosR).performClick();
        assertEquals("Can't switch country when connection", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.list_country).getVisibility());
        VpnStateManager.getInstance().setState(VpnStateManager.VpnState.VPN_OFF);
    }

    @Test
    public void speedUpSaysNoAdLoaded() {
        main.findViewById(R.id.speedUpR).performClick();
        // No ad is loaded in this run, so speed-up only shows this toast.
        assertEquals("The ad wasn't loaded yet,Try again later.", ShadowToast.getTextOfLatestToast());
    }
}
