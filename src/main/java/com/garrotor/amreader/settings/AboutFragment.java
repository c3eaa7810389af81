/*
 * Builds the about text from a string resource filled with the app name and the installed version,
 * then a two-row list through SettingsFragment.rowScreen. A tap opens the matching legal text
 * through the host's SettingsNavigator, or in place as a DataFragment when the host doesn't
 * implement it.
 */
package com.garrotor.amreader.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.listener.SettingsNavigator;

/** The app's name and version, with rows for the privacy policy and the terms of service. */
public class AboutFragment extends Fragment implements AdapterView.OnItemClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String version = "";
        // Any failure in the lookup leaves the version empty rather than failing the screen.
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        String text = getString(ReaderApplication.getResourceId("aboutVersionText", "string"), AppConfig.APP_NAME, version);
        // Row order matters, because onItemClick maps position 0 to privacy and any other position
        // to terms.
        return SettingsFragment.rowScreen(inflater, container, text, new String[] { "privacyPolicy", "termsOfService" }, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!(getActivity() instanceof SettingsNavigator)) {
            SettingsFragment.openInPlace(this, DataFragment.newInstance(position == 0 ? DataFragment.TAG_PRIVACY : DataFragment.TAG_TERMS));
        } else if (position == 0) {
            ((SettingsNavigator) getActivity()).showPrivacyPolicy();
        } else {
            ((SettingsNavigator) getActivity()).showTermsOfService();
        }
    }
}
