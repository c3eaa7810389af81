/*
 * Base activity that can register a receiver for one local broadcast action, and locks the screen
 * to portrait unless the application reports an "xlarge" screen size. Subclasses call
 * startFinishListening once created and stopFinishListening when torn down, with a receiver
 * created for each activity instance.
 */
package com.garrotor.amreader.activity;

import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.garrotor.amreader.ReaderApplication;

public abstract class KillBaseActivity extends FragmentActivity {

    /**
     * Shared by every subclass and matching only the single finish action, so each activity
     * registered with it receives that same broadcast.
     */
    public static final IntentFilter finishFilter = createFinishFilter();
    private BaseActivityReceiver receiver = new BaseActivityReceiver(this);

    private static IntentFilter createFinishFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION");
        return filter;
    }

    /**
     * LocalBroadcastManager delivers only broadcasts sent within this app's process; pair this
     * with stopFinishListening so the manager drops its reference to this activity's receiver.
     */
    protected void startFinishListening() {
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, finishFilter);
    }

    protected void stopFinishListening() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// only extra-large screens may rotate
    	if (!ReaderApplication.screenSize.equals("xlarge")) {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);        
        }
    }    

}
