/*
 * Builds its view in code: a row of size buttons, one per CustomFrontWebview.FONT_SIZES entry, and
 * a light/dark toggle. Each tap first saves the choice through AccountManager, then notifies every
 * open reader that readers() finds, and then refresh() restyles the buttons from the saved values.
 * The saved preferences, not the button state, are the source of truth. It extends DialogFragment
 * and builds its content in onCreateView, so the same class works as a dialog or as an embedded
 * screen.
 */
package com.garrotor.amreader.settings;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.listener.IssueViewListener;
import com.garrotor.amreader.listener.ThemeListener;
import com.garrotor.amreader.listener.ToolbarListener;
import com.garrotor.amreader.model.ReaderSettingsListener;
import com.garrotor.amreader.view.CustomFrontWebview;
import com.garrotor.amreader.view.SlidingMenuItems;
import com.garrotor.amreader.view.ViewStyler;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * The font chooser (a panel in the readers, a dialog in IssueDetailActivity, a screen in
 * HomeActivity): a button per font size and a day/night switch. The choice is saved in
 * AccountManager and handed to the open reader.
 */
public class FontSizeFragment extends DialogFragment implements View.OnClickListener {
    private AccountManager settings;
    /**
     * A button's index in this list is the font size index that is saved and sent to readers.
     */
    private final ArrayList<Button> sizeButtons = new ArrayList<Button>();
    private Button nightButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        settings = new AccountManager(getActivity());
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        ViewStyler.styleScreen(root);
        LinearLayout sizes = new LinearLayout(getActivity());
        for (int i = 0; i < CustomFrontWebview.FONT_SIZES.length; i++) {
            Button button = new Button(getActivity());
            button.setText("A");
            // The preview text grows by 4 per step: sizes 14, 18 and 22 for indexes 0, 1 and 2.
            button.setTextSize(14 + 4 * i);
            button.setOnClickListener(this);
            sizes.addView(button);
            sizeButtons.add(button);
        }
        root.addView(sizes);
        nightButton = new Button(getActivity());
        nightButton.setOnClickListener(this);
        root.addView(nightButton);
        refresh();
        return root;
    }

    @Override
    public void onClick(View v) {
        if (v == nightButton) {
            // night is true when the current mode is light (1). The switch then saves 0 and tells
            // readers night = true, or does the reverse.
            boolean night = settings.getDayLightMode() == 1;
            settings.setDayLightMode(night ? 0 : 1);
            for (Object reader : readers()) {
                if (reader instanceof ToolbarListener) ((ToolbarListener) reader).onLightToolbarClick(night);
            }
        } else {
            // indexOf gives the tapped button's position, so the third button sets size 2.
            int size = sizeButtons.indexOf(v);
            settings.setFontSize(size);
            for (Object reader : readers()) {
                // Each reader gets only one call, chosen in this order, even if it implements
                // several listener types.
                if (reader instanceof ThemeListener) ((ThemeListener) reader).onFontSizeChanged(size);
                else if (reader instanceof IssueViewListener) ((IssueViewListener) reader).onFontSizeChanged(size);
                else if (reader instanceof ReaderSettingsListener) ((ReaderSettingsListener) reader).onFontSizeChanged(size);
            }
        }
        refresh();
    }

    private void refresh() {
        // Reads the saved size for each button, so the selection always matches what was stored.
        for (int i = 0; i < sizeButtons.size(); i++) sizeButtons.get(i).setSelected(i == settings.getFontSize());
        nightButton.setText(ReaderApplication.getResourceId(settings.getDayLightMode() == 1 ? "nightMode" : "dayMode", "string"));
    }

    /** The open readers: the ones registered with the application, the host and its READER screen. */
    private LinkedHashSet<Object> readers() {
        ReaderApplication app = ReaderApplication.getInstance();
        LinkedHashSet<Object> readers = new LinkedHashSet<Object>();
        for (Object reader : new Object[] { app.readerFragment, app.fontSizeListener, getActivity(),
                getActivity().getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.READER) }) {
            // Nulls and fragments not attached to an activity are left out. The LinkedHashSet
            // drops a reader that appears twice, such as an activity also registered on the
            // application, so it isn't notified twice, and it keeps this order.
            if (reader != null && (!(reader instanceof Fragment) || ((Fragment) reader).isAdded())) readers.add(reader);
        }
        return readers;
    }
}
