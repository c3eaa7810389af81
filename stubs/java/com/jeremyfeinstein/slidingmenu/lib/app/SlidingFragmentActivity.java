// Stand-in for the SlidingMenu library's SlidingFragmentActivity: a support FragmentActivity whose content sits in a SlidingMenu.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.view.View;

import com.garrotor.amreader.activity.KillBaseActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends KillBaseActivity {
    private SlidingMenu slidingMenu;

    /**
     * Builds the menu on first use and never checks that a behind view was set, unlike the
     * library's activity, which throws.
     */
    public SlidingMenu getSlidingMenu() {
        if (slidingMenu == null) {
            slidingMenu = new SlidingMenu(this);
            super.setContentView(slidingMenu);
        }
        return slidingMenu;
    }

    @Override
    public void setContentView(int layout) {
        setContentView(getLayoutInflater().inflate(layout, null));
    }

    @Override
    public void setContentView(View view) {
        getSlidingMenu().setContent(view);
    }

    public void setBehindContentView(int layout) {
        setBehindContentView(getLayoutInflater().inflate(layout, null));
    }

    public void setBehindContentView(View view) {
        getSlidingMenu().setMenu(view);
    }

    public void showContent() {
        getSlidingMenu().showContent(true);
    }

    public void showMenu() {
        getSlidingMenu().showMenu(true);
    }

    public void showSecondaryMenu() {
        getSlidingMenu().showSecondaryMenu(true);
    }

    public void toggle() {
        getSlidingMenu().toggle(true);
    }
}
