/*
 * Reacts to the sliding menu closing: it tells the header the menu is shut, showing the search
 * state only while a fragment tagged SEARCH exists, and in reader mode turns sliding off, which
 * OpenListener turns back on.
 */
package com.garrotor.amreader.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.view.SlidingMenuItems;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

class CloseListener implements SlidingMenu.OnCloseListener {

	final HomeActivity activity;

	CloseListener(HomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClose() {

		FragmentManager fm = activity.getSupportFragmentManager();
		Fragment searchFragment = fm.findFragmentByTag(SlidingMenuItems.SEARCH);
		boolean displaySearch = searchFragment != null;

		activity.headerMenu.onMenuToggled(false, displaySearch);

		if (ReaderApplication.readerModeEnabled) {
			activity.getSlidingMenu().setSlidingEnabled(false);
		}
	}

}
