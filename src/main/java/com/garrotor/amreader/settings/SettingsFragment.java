/*
 * Shows the settings menu and routes a tap in one of two ways: through the host activity when it
 * is a SettingsNavigator, or else by replacing itself in its container with the chosen screen. Row
 * positions follow the order of ROWS, so ROWS, the switch and the chained choice for other hosts
 * must stay aligned. rowScreen builds the list screen and is shared with SupportFragment, and
 * openInPlace performs the in-place swap.
 */
package com.garrotor.amreader.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.listener.SettingsNavigator;
import com.garrotor.amreader.model.SupportTopic;
import com.garrotor.amreader.view.SlideMenuListener;
import com.garrotor.amreader.view.SlidingMenuItems;

import java.util.Arrays;

/** The settings screen: rows for account settings, manage storage, how to navigate, terms of service, privacy policy and support. */
public class SettingsFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * String resource names of the rows in position order; the last row, support, is dropped for
     * hosts that are not a SlideMenuListener.
     */
    private static final String[] ROWS = { "headerAccountSettings", "headerManageStorage", "howToNavigate", "termsOfService", "privacyPolicy", "headerSupport" };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The support screen is HomeActivity's (its Help and Contact Us are the library's); other hosts go without the row.
        return rowScreen(inflater, container, null, getActivity() instanceof SlideMenuListener ? ROWS : Arrays.copyOf(ROWS, ROWS.length - 1), this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Without a navigator, positions 0 to 2 pick their own fragments, position 3 gives the
        // terms and any higher position gives the privacy policy.
        if (!(getActivity() instanceof SettingsNavigator)) {
            openInPlace(this, position == 0 ? new LoginSettingsFragment() : position == 1 ? new ManageStorageFragment()
                    : position == 2 ? new HowToNavigateFragment() : DataFragment.newInstance(position == 3 ? DataFragment.TAG_TERMS : DataFragment.TAG_PRIVACY));
            return;
        }
        SettingsNavigator navigator = (SettingsNavigator) getActivity();
        switch (position) {
        case 0:
            navigator.showAccountSettings();
            break;
        case 1:
            navigator.showManageStorage();
            break;
        case 2:
            navigator.showHowToNavigate();
            break;
        case 3:
            navigator.showTermsOfService();
            break;
        case 4:
            navigator.showPrivacyPolicy();
            break;
        // Only the support row reaches this branch. That row exists only when the host is a
        // SlideMenuListener, so the cast holds.
        default:
            ((SlideMenuListener) getActivity()).onMenuItemSelected(SlidingMenuItems.SUPPORT, new SupportTopic());
            break;
        }
    }

    /** A text (none for null) over a list of the named strings. */
    static View rowScreen(LayoutInflater inflater, ViewGroup container, String text, String[] rows, AdapterView.OnItemClickListener listener) {
        View view = inflater.inflate(ReaderApplication.getResourceId("list_screen", "layout"), container, false);
        TextView textView = (TextView) view.findViewById(ReaderApplication.getResourceId("screen_text", "id"));
        // Null text hides the view entirely, so the list starts at the top of the screen.
        if (text == null) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
        }
        // Titles are resolved through the inflater's context in row order, so list position i
        // shows rows[i].
        String[] titles = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            titles[i] = inflater.getContext().getString(ReaderApplication.getResourceId(rows[i], "string"));
        }
        ListView list = (ListView) view.findViewById(ReaderApplication.getResourceId("screen_list", "id"));
        list.setAdapter(new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(listener);
        return view;
    }

    /** Hosts without a SettingsNavigator (IssueDetailActivity's dialogs) show the chosen screen in place of this one. */
    static void openInPlace(Fragment current, Fragment screen) {
        // replace uses current's container id, so the new screen takes this one's place in the
        // same frame; no back-stack entry is added.
        current.getFragmentManager().beginTransaction().replace(current.getId(), screen).commit();
    }
}
