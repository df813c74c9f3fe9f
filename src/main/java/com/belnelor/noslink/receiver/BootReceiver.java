package com.belnelor.noslink.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import m1.BootState;

import o1.WebCommandSession;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        BootState.setState(context, 0);
        String action = intent.getAction();

        if (Intent.ACTION_SHUTDOWN.equals(action)) {
            WebCommandSession.getInstance(context).reset(context);
            BootState.setShutdown(context, true);

        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            BootState.setBootTime(context, System.currentTimeMillis());
            if (!BootState.isShutdown(context)) {
                WebCommandSession.getInstance(context).reset(context);
            }
            BootState.setShutdown(context, false);
        }
    }
}
