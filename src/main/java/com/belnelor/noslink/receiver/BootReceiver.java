/*
 * Tracks shutdown and boot so the web command session is reset once per power cycle: at shutdown,
 * or at the next boot when no shutdown was recorded. The package sequence is set to zero for every
 * broadcast received, whatever its action.
 */
package com.belnelor.noslink.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import m1.RunningStatePrefs;

import session.WebCommandSession;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        RunningStatePrefs.setPackageSeq(context, 0);
        String action = intent.getAction();

        if (Intent.ACTION_SHUTDOWN.equals(action)) {
            WebCommandSession.getInstance(context).reset(context);
            RunningStatePrefs.setDeviceOff(context, true);

        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            RunningStatePrefs.setDeviceBootTime(context, System.currentTimeMillis());
            // The off flag is still false here only when no shutdown broadcast was handled since
            // the last boot, so the reset skipped then happens now; the flag is then cleared for
            // the next cycle.
            if (!RunningStatePrefs.isDeviceOff(context)) {
                WebCommandSession.getInstance(context).reset(context);
            }
            RunningStatePrefs.setDeviceOff(context, false);
        }
    }
}
