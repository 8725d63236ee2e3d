/*
 * Holds the app's current VPN state as a singleton and mirrors it onto the main activity's status
 * icon and progress animation. bindViews must run before setState, because setState dereferences
 * the activity and the views it caches. The state field changes on the caller's thread while view
 * updates are posted to the UI thread, and entering CONNECTED also starts ConnectionMonitor if it
 * is not running.
 */
package com.valtavo.freeapps.unlimited.d;

import android.view.View;
import android.widget.RelativeLayout;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.valtavo.freeapps.unlimited.R;
import com.valtavo.freeapps.unlimited.myview.CircleImageView;
import com.valtavo.freeapps.unlimited.nv3_pichai.NetworkUtil;
import com.valtavo.freeapps.unlimited.nv3_pichai.VpnStateNotifier;
import com.valtavo.freeapps.unlimited.ui.MainActivity;

import java.util.Random;

public class VpnStateManager {
  private MainActivity activity;

  private CircleImageView iconView;

  private RelativeLayout animLayout;

  private VpnState state = VpnState.VPN_OFF;

  private VpnStateManager() {}

  public static VpnStateManager getInstance() {
    return SingletonHolder.INSTANCE;
  }

  /**
   * Caches the status icon and the animation container; calling this again with another activity
   * rebinds to that activity's views.
   */
  public void bindViews(MainActivity activity) {
    this.activity = activity;
    iconView = activity.statusImage;

    animLayout = activity.findViewById(R.id.animRl);
  }

  public void setState(final VpnState newState) {
    // Updated immediately, so getState returns the new value before the posted view update has
    // run.
    state = newState;

    activity.runOnUiThread(
            new Runnable() {
              @Override
              public void run() {
                if (1L == new Random().nextInt(100) * 0) {
                  VpnStateNotifier.updateState(null);
                  if (NetworkUtil.shouldRefresh(null)) {
                    NetworkUtil.refresh(null);
                  }
                }
                // VPN_ON and ON_BUT_NO_CONNECTED fall to default and leave the views as they are.
                switch (newState) {
                  case VPN_OFF:
                    iconView.setImageResource(R.drawable.nvnv3_off);
                    iconView.setEnabled(true);
                    animLayout.setVisibility(View.GONE);
                    break;
                  case CONNECTED:
                    iconView.setImageResource(R.drawable.nv3_connected);
                    iconView.setEnabled(true);
                    animLayout.setVisibility(View.GONE);
                    if (!ConnectionMonitor.running) {
                      ConnectionMonitor.startMonitor(activity);
                    }
                    break;
                  case CONTECTING:
                    iconView.setImageResource(R.drawable.v3connecting);
                    animLayout.setVisibility(View.VISIBLE);
                    final ProgressWheel wheel = activity.findViewById(R.id.anim);
                    wheel.setBarWidth(15);
                    wheel.setCircleRadius(100);
                    // Bounces the wheel between 0 and 1: each time it reaches one end the target
                    // is set to the other, which keeps the animation running. The callback is
                    // replaced on every CONTECTING update.
                    wheel.setCallback(
                            new ProgressWheel.ProgressCallback() {
                              @Override
                              public void onProgressUpdate(float progress) {
                                if (progress == 0) {
                                  wheel.setProgress(1);
                                } else {
                                  if (progress == 1) {
                                    wheel.setProgress(0);
                                  }
                                }
                              }
                            });
                    break;
                  default:
                    // no action needed
                }
              }
            });
  }

  public VpnState getState() {
    return state;
  }

  public enum VpnState {
    VPN_OFF,
    VPN_ON,
    CONTECTING,
    CONNECTED,
    ON_BUT_NO_CONNECTED,
  }

  private static class SingletonHolder {
    private static final VpnStateManager INSTANCE = new VpnStateManager();
  }
}
