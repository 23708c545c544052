/*
 * Wakes the screen and tries to dismiss the keyguard. The activity finishes once the screen is on
 * and the user is past the lock, when the system reports the dismiss outcome, or after 2.5 seconds
 * at most. onCreate samples both states; if either is missing, it starts the timeout and a
 * receiver for SCREEN_ON and USER_PRESENT that updates the shared flags. Window flags on older
 * releases, or the API 27 methods plus requestDismissKeyguard on newer ones, ask the system to
 * show the activity over the lock and turn the screen on.
 */
package com.zenrotro.speedtrap;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Display;
import android.view.WindowManager;

public class UnlockActivity extends Activity {
    private ScreenReceiver screenReceiver;
    /**
     * Set only after registration, so that onDestroy unregisters only a receiver that was actually
     * registered.
     */
    private boolean receiverRegistered;
    private boolean screenOn;
    private boolean userPresent;
    /**
     * Set by the timeout task; once it is true, the callback has already run and does not need
     * removing.
     */
    private boolean timedOut;
    private Handler handler;
    private UnlockTimeoutTask timeoutTask;

    private class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both flags only ever move to true here, and finishing needs both, so the activity
            // ends on whichever needed broadcast arrives last.
            if ("android.intent.action.USER_PRESENT".equals(intent.getAction())) {
                userPresent = true;
            } else if ("android.intent.action.SCREEN_ON".equals(intent.getAction())) {
                screenOn = isScreenOn();
                // Reached only on API 26, because SCREEN_ON is subscribed only below API 27.
                // There, a dismiss request is added on top of the window flags once the screen is
                // on.
                if (screenOn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                    if (keyguardManager != null) {
                        keyguardManager.requestDismissKeyguard(UnlockActivity.this,
                                new KeyguardDismissListener());
                    }
                }
            }
            if (screenOn && userPresent) {
                finish();
            }
        }
    }

    public UnlockActivity() {
        super();
        receiverRegistered = false;
        timedOut = false;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userPresent = isKeyguardUnlocked();
        screenOn = isScreenOn();
        // If both states already hold, the activity finishes at once; the window setup below still
        // runs either way.
        boolean alreadyDone = screenOn && userPresent;
        if (alreadyDone) {
            finish();
        } else {
            handler = new Handler();
            timeoutTask = new UnlockTimeoutTask();
            // Caps the wait at 2500 ms; if unlocking never completes, the activity finishes
            // anyway.
            handler.postDelayed(timeoutTask, 2500);
            registerScreenReceiver();
        }
        // API 27 and later set these window properties through methods instead of flags. The
        // dismiss callback finishes the activity whatever the outcome.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager != null) {
                keyguardManager.requestDismissKeyguard(this,
                        new KeyguardDismissListener());
            }
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    /**
     * Every outcome (error, success or cancel) ends the activity, so a dismiss that fails does not
     * leave it on screen.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private class KeyguardDismissListener extends KeyguardManager.KeyguardDismissCallback {
        @Override
        public void onDismissError() {
            finish();
        }
        @Override
        public void onDismissSucceeded() {
            finish();
        }
        @Override
        public void onDismissCancelled() {
            finish();
        }
    }

    private void registerScreenReceiver() {
        screenReceiver = new ScreenReceiver();
        IntentFilter filter = new IntentFilter();
        // SCREEN_ON is watched only below API 27 and while the screen is off; USER_PRESENT is
        // watched only while the keyguard was locked at start.
        if (!screenOn && Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            filter.addAction(Intent.ACTION_SCREEN_ON);
        }
        if (!userPresent) {
            filter.addAction(Intent.ACTION_USER_PRESENT);
        }
        registerReceiver(screenReceiver, filter);
        receiverRegistered = true;
    }

    private boolean isScreenOn() {
        boolean result;
        // API 20 and later read the default display state, where only STATE_ON counts as on, so
        // doze and off both count as off. Earlier releases ask PowerManager and treat a missing
        // service as screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            result = getWindowManager().getDefaultDisplay().getState() == Display.STATE_ON;
        } else {
            @SuppressWarnings("deprecation")
            PowerManager pm = (PowerManager)getSystemService (Context.POWER_SERVICE);
            result = (pm == null) ? true : pm.isScreenOn();
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timeout is removed only if it has not fired; handler is null when onCreate finished
        // immediately.
        if (!timedOut && handler != null) {
            handler.removeCallbacks(timeoutTask);
        }
        if (receiverRegistered) {
            unregisterReceiver(screenReceiver);
        }
    }

    private class UnlockTimeoutTask implements Runnable {
        @Override
        public void run() {
            timedOut = true;
            finish();
        }
    }

    /**
     * Returns false when the keyguard service is unavailable, so an unknown state is treated as
     * locked.
     */
    private boolean isKeyguardUnlocked() {
        boolean result = false;
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (km != null) {
                result = !km.isKeyguardLocked();
            }
        return result;
    }
}
