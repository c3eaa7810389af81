/*
 * Picks a string resource name from the TAG_DATA_TYPE argument and shows that text padded inside a
 * scroll view. textScreen is static and package-visible, so it can build the same view without
 * this fragment.
 */
package com.garrotor.amreader.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.view.ViewStyler;

/** Shows the text its TAG_DATA_TYPE names: the privacy policy (TAG_PRIVACY) or the terms of service (TAG_TERMS). */
public class DataFragment extends Fragment {
    public static final String TAG_DATA_TYPE = "TAG_DATA_TYPE", TAG_PRIVACY = "TAG_PRIVACY", TAG_TERMS = "TAG_TERMS";

    /**
     * Use this factory rather than the constructor, because onCreateView reads the argument and
     * getArguments() would be null otherwise.
     */
    public static DataFragment newInstance(String dataType) {
        DataFragment fragment = new DataFragment();
        Bundle args = new Bundle();
        args.putString(TAG_DATA_TYPE, dataType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String type = getArguments().getString(TAG_DATA_TYPE);
        // Any other or missing type passes null, which gives an empty text view rather than an
        // error.
        return textScreen(getActivity(), TAG_PRIVACY.equals(type) ? "privacyPolicyText" : TAG_TERMS.equals(type) ? "termsOfServiceText" : null);
    }

    /** A scrolling text of the named string (none for null). */
    static View textScreen(Context context, String stringName) {
        ScrollView scroll = new ScrollView(context);
        TextView text = new TextView(context);
        // Converts 12 dp to pixels with the screen density, for example 24 px at density 2.0.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        if (stringName != null) {
            text.setText(ReaderApplication.getResourceId(stringName, "string"));
        }
        scroll.addView(text);
        return ViewStyler.styleScreen(scroll);
    }
}
