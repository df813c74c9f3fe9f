/*
 * Initializes the scan controller once per process, before any activity, service or receiver is
 * created.
 */
package com.belnelor.noslink.common;

import android.app.Application;

import j1.ScanController;

public class NOSApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ScanController.getInstance(getApplicationContext()).init();
	}
}
