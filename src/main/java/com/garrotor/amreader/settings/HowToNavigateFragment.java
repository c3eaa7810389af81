/*
 * Shows the how-to-navigate help as a text screen that DataFragment.textScreen builds from the
 * howToNavigateText string resource; the fragment keeps no state of its own.
 */
package com.garrotor.amreader.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** Tells how to move around the app. */
public class HowToNavigateFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return DataFragment.textScreen(getActivity(), "howToNavigateText");
    }
}
