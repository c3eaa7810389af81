/*
 * Shows support text above Help and Contact Us rows, built by SettingsFragment.rowScreen, so
 * position 0 is Help and 1 is Contact Us. A tap goes to the fragment tagged
 * SlidingMenuItems.LIBRARY, which must implement ActionListener.
 */
package com.garrotor.amreader.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.adapter.ActionListener;
import com.garrotor.amreader.model.SupportTopic;
import com.garrotor.amreader.view.SlidingMenuItems;

/** Mail support: Help and Contact Us, which the library offers (its ActionListener). */
public class SupportFragment extends Fragment implements AdapterView.OnItemClickListener {

    /** The topic carries nothing yet: every topic gets the same screen. */
    public static SupportFragment newInstance(SupportTopic topic) {
        return new SupportFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String text = getString(ReaderApplication.getResourceId("supportText", "string"));
        return SettingsFragment.rowScreen(inflater, container, text, new String[] { "HelpText", "contactUs" }, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Looked up by tag in this fragment's own manager on every tap, so the library fragment
        // must already be added there under that tag.
        ActionListener library = (ActionListener) getFragmentManager().findFragmentByTag(SlidingMenuItems.LIBRARY);
        if (position == 0) {
            library.onHelp();
        } else {
            library.onContactUs();
        }
    }
}
