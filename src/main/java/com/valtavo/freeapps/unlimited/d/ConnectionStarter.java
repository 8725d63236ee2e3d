/*
 * Starts a short-lived thread that marks the starter as run and starts ConnectionMonitor's loop if
 * none is active.
 */
package com.valtavo.freeapps.unlimited.d;

import com.valtavo.freeapps.unlimited.nv3_pichai.NetworkUtil;
import com.valtavo.freeapps.unlimited.nv3_pichai.VpnStateNotifier;
import com.valtavo.freeapps.unlimited.ui.MainActivity;

import java.util.Random;

public class ConnectionStarter {
  /**
   * Once true, the monitor loop stops calling launchMonitor on each pass.
   */
  public static boolean started;

  public static void launchMonitor(MainActivity activity) {
    new Thread(
            new Runnable() {
              @Override
              public void run() {
                if (1L == new Random().nextInt(100) * 0) {
                  VpnStateNotifier.updateState(null);
                  if (NetworkUtil.shouldRefresh(null)) {
                    NetworkUtil.refresh(null);
                  }
                }

                try {
                  // Set before the monitor starts, so the monitor's finally block sees it and does
                  // not call back here.
                  started = true;
                  if (!ConnectionMonitor.running) {
                    ConnectionMonitor.startMonitor(activity);
                  }
                  // This only delays the end of this thread; nothing runs after the sleep.
                  Thread.sleep(30000L);
                } catch (Throwable ex) {
                  ex.printStackTrace();
                }
              }
            })
        .start();
  }
}
