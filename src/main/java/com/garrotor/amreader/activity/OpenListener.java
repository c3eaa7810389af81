/*
 * Reacts to either sliding menu opening: tells the header the menu is open without search,
 * re-checks whether the contents item is enabled, and in reader mode lets the menu slide again.
 */
package com.garrotor.amreader.activity;

import com.garrotor.amreader.ReaderApplication;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

class OpenListener implements SlidingMenu.OnOpenListener {

	final HomeActivity activity;

	OpenListener(HomeActivity activity) {
		this.activity = activity;

	}

	@Override
	public void onOpen() {
		activity.headerMenu.onMenuToggled(true, false);
		activity.updateHeaderFlag();
		if (ReaderApplication.readerModeEnabled) {
			activity.getSlidingMenu().setSlidingEnabled(true);
		}
	}

}
