/*
 * Runs a background loop that, while LocalVpnService reports the VPN on, probes reachability about
 * every 20 seconds and, after a failed probe, asks the activity's retry handler to act a second
 * later. The static running flag guards against a second loop, and each pass also starts
 * ConnectionStarter until that class reports it has run.
 */
package com.valtavo.freeapps.unlimited.d;

import com.valtavo.freeapps.unlimited.core.LocalVpnService;
import com.valtavo.freeapps.unlimited.nv3_pichai.Logger;
import com.valtavo.freeapps.unlimited.ui.MainActivity;

public class ConnectionMonitor {
  /**
   * Set when a loop starts and cleared when it stops because the VPN is off; callers check it
   * before calling startMonitor.
   */
  public static boolean running;
  static int retryCount;
  static long lastAttemptTime;

  /**
   * Sends message 1 to the activity's retry handler after one second; the handler decides what
   * that message means.
   */
  private static void scheduleUiUpdate(final MainActivity activity) {
    activity.retryHandler.sendEmptyMessageDelayed(1, 1000L);
  }

  public static void startMonitor(final MainActivity activity) {
    new Thread(
            new Runnable() {
              @Override
              public void run() {
                if (running) {
                  return;
                }
                running = true;
                while (true) {
                  try {
                    if (!LocalVpnService.isVPN_ON) {
                      try {
                        Thread.sleep(1000L);
                        // VPN is off: stop monitoring after the final wait below, so a later
                        // connection starts a new monitor
                        running = false;
                        // The finally block below still runs on this return, so the thread may
                        // call launchMonitor and then waits 20 s more before it ends.
                        return;
                      } catch (Throwable ex) {
                        ex.printStackTrace();
                      }
                    }
                    // The probe runs on its own thread, so this returns at once and the sleep
                    // below alone sets the pace of the loop.
                    checkConnectivity();
                  } catch (Throwable ex) {
                    ex.printStackTrace();
                  } finally {
                    try {
                      if (!ConnectionStarter.started) {
                        ConnectionStarter.launchMonitor(activity);
                      }
                      Thread.sleep(20000L);
                    } catch (InterruptedException ex) {
                      ex.printStackTrace();
                    }
                  }
                }
              }

              private void checkConnectivity() {
                new ConnectivityChecker()
                    .check(
                        new ConnectivityListener() {
                          // Only the first failure or timeout of this probe schedules a UI update;
                          // a success that arrives first suppresses both.
                          boolean done = false;

                          @Override
                          public void onFailure() {
                            Logger.log("monitor onFailure");
                            if (!done) {
                              done = true;
                              scheduleUiUpdate(activity);
                            }
                          }

                          @Override
                          public void onSuccess() {
                            Logger.log("monitor onSuccess");
                            done = true;
                          }

                          @Override
                          public void onTimeout() {
                            Logger.log("monitor onTimeOut");
                            if (!done) {
                              done = true;
                              scheduleUiUpdate(activity);
                            }
                          }
                        });
              }
            })
        .start();
  }
}
