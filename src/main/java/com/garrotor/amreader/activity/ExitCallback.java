/*
 * Runs when the event upload begun in onDestroy finishes; only if the user backed out to exit does
 * it clear the flag and end the app's process.
 */
package com.garrotor.amreader.activity;

import android.util.Log;

import io.keen.client.android.UploadFinishedCallback;

class ExitCallback implements UploadFinishedCallback {

	final HomeActivity activity;

	ExitCallback(HomeActivity activity) {
		this.activity = activity;

	}

	@Override
	public void callback() {
		Log.d(activity.logTag, "finish.");
		if (activity.exitRequested) {
			activity.exitRequested = false;
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
}
