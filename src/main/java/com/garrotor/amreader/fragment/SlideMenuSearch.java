/*
 * Reads the box on a button tap or any keyboard action and hands a trimmed, non-empty query to the
 * hosting activity, which must implement SearchListener. onSearchPerformed puts a query into the
 * box and closes the keyboard.
 */
package com.garrotor.amreader.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.listener.SearchListener;
import com.garrotor.amreader.util.AppUtils;

/**
 * The right menu: a search box whose query goes to the activity's SearchListener.
 */
public class SlideMenuSearch extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener {

    private EditText searchText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ReaderApplication.getResourceId("slide_menu_search", "layout"), container, false);
        searchText = (EditText) view.findViewById(ReaderApplication.getResourceId("slide_search_text", "id"));
        searchText.setOnEditorActionListener(this);
        view.findViewById(ReaderApplication.getResourceId("slide_search_button", "id")).setOnClickListener(this);
        return view;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Every editor action, not only search, runs the same path; returning true consumes it.
        onClick(v);
        return true;
    }

    @Override
    public void onClick(View v) {
        // Example: "  news " becomes "news", and a box of only spaces sends nothing.
        String query = searchText.getText().toString().trim();
        if (query.length() > 0) {
            ((SearchListener) getActivity()).onSearch(query);
        }
    }

    public void setSearchText(String text) {
        // Needs onCreateView to have run, since searchText is set there.
        searchText.setText(text);
    }

    public void onSearchPerformed(String query) {
        setSearchText(query);
        AppUtils.hideKeyboard(getActivity());
    }
}
