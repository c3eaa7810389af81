/*
 * Inflates a header layout, wires every named button to one click handler with its array index as
 * tag, and lays the buttons and title out according to a HeaderState. The activity passes the
 * state and its string arguments to setState, which refresh replays; the setters below then change
 * the selection of single buttons. Every method that touches views needs onCreateView to have run,
 * and the activity must implement HeaderListener.
 */
package com.garrotor.amreader.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.adapter.HeaderListener;

/**
 * The header bar: menu or back button, a title and the reader buttons. Each button reports its
 * action code (its index in BUTTONS) to the activity's HeaderListener.
 */
public class NewHeaderMenuFragment extends Fragment implements View.OnClickListener {

    /**
     * Index 2 has no view, so buttons[2] stays null and loops over buttons must skip it.
     */
    private static final String[] BUTTONS = { "header_menu_button", "header_back_button", null, "header_bookmark_button",
            "header_font_button", "header_view_button", "header_share_button", "header_contents_button", "header_bookmarks_button",
            "header_search_button" };

    /**
     * Filled in onCreateView and indexed the same way as BUTTONS.
     */
    private final View[] buttons = new View[BUTTONS.length];
    private TextView title;
    private View options;
    private HeaderState state;
    /**
     * Kept with state so refresh can reapply the last setState call.
     */
    private String[] args;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ReaderApplication.getResourceId("new_header_menu", "layout"), container, false);
        for (int i = 0; i < BUTTONS.length; i++) {
            if (BUTTONS[i] != null) {
                buttons[i] = view.findViewById(ReaderApplication.getResourceId(BUTTONS[i], "id"));
                // The tag is the index, which onClick reads back as the action code.
                buttons[i].setTag(i);
                buttons[i].setOnClickListener(this);
            }
        }
        title = (TextView) view.findViewById(ReaderApplication.getResourceId("header_title", "id"));
        options = view.findViewById(ReaderApplication.getResourceId("header_options", "id"));
        return view;
    }

    @Override
    public void onClick(View v) {
        // Only views with a tag come here, since the listener is set together with the tag.
        int action = (Integer) v.getTag();
        // Reader buttons (bookmark to bookmarks) toggle; the callback gets the new state.
        if (action >= 3 && action <= 8) {
            v.setSelected(!v.isSelected());
        }
        ((HeaderListener) getActivity()).onHeaderAction(action, v.isSelected());
    }

    public void setState(HeaderState state, String[] args) {
        this.state = state;
        this.args = args;
        // args[0] is the title and args[1] the mode marker; missing entries count as empty, but
        // args itself must not be null.
        String second = args.length > 1 ? args[1] : "";
        boolean reader = state == HeaderState.STATE_PDF_VIEW || state == HeaderState.STATE_READER_VIEW;
        // Bookmarks, search and contents go back to an open reader (the story reader "true", the PDF reader "false"),
        // else ("") they are top screens.
        boolean back = !reader && state != HeaderState.STATE_TOGGLE && (!second.isEmpty() || (state != HeaderState.STATE_BOOKMARK
                && state != HeaderState.STATE_SEARCH && state != HeaderState.STATE_CONTENT));
        boolean preview = state == HeaderState.STATE_PDF_VIEW && second.equals("true");
        // Example: STATE_SEARCH with args {"Search", ""} keeps the menu button, while {"Search",
        // "false"} shows the back button; a reader state always shows the menu button.
        buttons[0].setVisibility(back ? View.GONE : View.VISIBLE);
        buttons[1].setVisibility(back ? View.VISIBLE : View.GONE);
        title.setText(args.length > 0 ? args[0] : "");
        // On a phone the reader's buttons take the header's width: the title gets a line of its own below them.
        RelativeLayout.LayoutParams line = (RelativeLayout.LayoutParams) title.getLayoutParams();
        boolean below = reader && !ReaderApplication.getInstance().isTablet();
        // An anchor of 0 clears a RelativeLayout rule, so exactly one of LEFT_OF and BELOW applies
        // and the title sits either beside the options or under them.
        line.addRule(RelativeLayout.LEFT_OF, below ? 0 : options.getId());
        line.addRule(RelativeLayout.BELOW, below ? options.getId() : 0);
        title.setLayoutParams(line);
        for (int i = 3; i <= 8; i++) {
            // A preview can be neither bookmarked nor shared.
            buttons[i].setVisibility(reader && !(preview && (i == 3 || i == 6)) ? View.VISIBLE : View.GONE);
        }
        // The search button also shows in the toggle state, where the reader buttons stay hidden.
        buttons[9].setVisibility(reader || state == HeaderState.STATE_TOGGLE ? View.VISIBLE : View.GONE);
    }

    public int getHeaderViewId() {
        // Needs the view; before onCreateView or after it is destroyed getView returns null.
        return getView().getId();
    }

    public void show() {
        getView().setVisibility(View.VISIBLE);
    }

    public void hide() {
        getView().setVisibility(View.GONE);
    }

    public void setOptionsVisible(boolean show) {
        options.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void clearSelection() {
        for (View button : buttons) {
            if (button != null) {
                button.setSelected(false);
            }
        }
    }

    public void reset() {
        clearSelection();
    }

    public void refresh() {
        // Does nothing until setState has been called once.
        if (state != null) {
            setState(state, args);
        }
    }

    public void setMenuActive(boolean active) {
        buttons[0].setSelected(active);
    }

    public void setSearchActive(boolean active) {
        buttons[9].setSelected(active);
    }

    public void setFontSelected(boolean selected) {
        buttons[4].setSelected(selected);
    }

    public void setViewSelected(boolean selected) {
        buttons[5].setSelected(selected);
    }

    public void setShareSelected(boolean selected) {
        buttons[6].setSelected(selected);
    }

    /**
     * The menu button mirrors whether the side menu is open and the search button whether search
     * is shown.
     */
    public void onMenuToggled(boolean open, boolean searchShown) {
        setMenuActive(open);
        setSearchActive(searchShown);
    }
}
