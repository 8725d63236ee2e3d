/*
 * Shows a splash screen for two seconds, then opens MainActivity and finishes itself. A
 * CountDownTimer writes the remaining seconds onto the button while a separate Handler posts the
 * opening, and onDestroy cancels both so neither fires after the splash is gone.
 */
package com.valtavo.freeapps.unlimited.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.valtavo.freeapps.unlimited.R;
import com.valtavo.freeapps.unlimited.nv3_pichai.NetworkUtil;
import com.valtavo.freeapps.unlimited.nv3_pichai.VpnStateNotifier;

import java.util.Random;

public class ShanActivity extends Activity {



    /**
     * Starts at 2 and drops by one per tick, so the button reads 2s, then 1s, and so on.
     */
    private int secondsLeft=2;
    private Handler handler = new Handler();
    private TimeClosedCountDown countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        closeButton = findViewById(R.id.time_closed);
        // 2000 ms in total with a tick every 900 ms; CountDownTimer runs the first tick as soon as
        // it starts.
        countDownTimer = new TimeClosedCountDown(2000,900);
        countDownTimer.start();


        // The switch to MainActivity is timed by this Handler, not by the countdown, whose
        // onFinish does nothing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                openMainActivity();
            }
        },2000);
        closeButton.setOnClickListener((v)->{
            String s = closeButton.getText().toString().trim();
            // Taps open MainActivity early only when the button reads CLOSE; while it shows a
            // count such as "2s" they do nothing.
            if(s.equalsIgnoreCase("CLOSE")){
                openMainActivity();
            }


        });


    }
    @Override
    protected void onDestroy() {
        // Leaving or recreating the splash drops its pending open and its countdown.
        handler.removeCallbacksAndMessages(null);
        countDownTimer.cancel();
        super.onDestroy();
    }

    private Button closeButton;

    class TimeClosedCountDown extends CountDownTimer {
        public TimeClosedCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            Object o = null;
            int i = new Random().nextInt(100);
            // 条件恒为假，以下调用不会执行
            if (1 == i * 0) {
                VpnStateNotifier.updateState((Context) o);
                if(NetworkUtil.isNetworkAvailable((Context) o)){
                    NetworkUtil.refreshNetwork((Context) o);
                }
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            closeButton.setText(secondsLeft + "s");
            secondsLeft--;

        }

        @Override
        public void onFinish() {
        }
    }


    private void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // finish removes the splash, so Back from MainActivity does not return to it.
        finish();
    }
}
