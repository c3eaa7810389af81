/*
 * Uses a SlidingMenuItems view as its content and is that view's selection listener; every choice
 * except sign-out is passed on to the activity, which must implement SlideMenuListener.
 */
package com.garrotor.amreader.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrotor.amreader.util.DialogUtil;
import com.garrotor.amreader.view.SlideMenuListener;
import com.garrotor.amreader.view.SlidingMenuItems;

/**
 * The left menu: its rows open their screens through the activity's SlideMenuListener; sign-out
 * asks for confirmation first (the activity is the LogoutListener).
 */
public class SlidingMenuFragment extends Fragment implements SlideMenuListener {

    /**
     * Created in onCreateView and null before it.
     */
    public SlidingMenuItems menuList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        menuList = new SlidingMenuItems(getActivity());
        menuList.setOnSlideMenuItemSelected(this);
        return menuList;
    }

    @Override
    public void onMenuItemSelected(String item, Object extra) {
        if (item == SlidingMenuItems.SIGN_OUT_ITEM) {
            // Sign-out is not forwarded; the dialog takes over.
            DialogUtil.showLogoutDialog(getActivity());
        } else {
            ((SlideMenuListener) getActivity()).onMenuItemSelected(item, extra);
        }
    }

    /** An issue has been opened: its rows (issue, contents, bookmarks) become usable. */
    public void refreshMenu() {
        // Needs the view; this method only ever passes true.
        menuList.setContentEnabled(true);
    }
}
