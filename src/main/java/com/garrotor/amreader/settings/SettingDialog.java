/*
 * Shows the settings list inside a dialog. onCreateView returns a frame to which a
 * SettingsFragment is added as a child fragment, and dismissing the dialog gives the header button
 * back its plain icon. holder and unhighlight are static and take the dialog and icon name as
 * arguments, so they work for any DialogFragment.
 */
package com.garrotor.amreader.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garrotor.amreader.ReaderApplication;

/** The settings screen as a dialog (IssueDetailActivity's header): it holds a SettingsFragment. */
public class SettingDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return holder(this, savedInstanceState, new SettingsFragment());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        unhighlight("ic_setting");
    }

    /** A frame holding screen as this dialog's child. */
    static View holder(DialogFragment dialog, Bundle savedInstanceState, Fragment screen) {
        FrameLayout frame = new FrameLayout(dialog.getActivity());
        // The child transaction adds the screen to this id, so the id must be set before the add.
        frame.setId(ReaderApplication.getResourceId("content_frame", "id"));
        // On recreation the child fragment manager restores the screen itself, and adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            dialog.getChildFragmentManager().beginTransaction().add(frame.getId(), screen).commit();
        }
        return frame;
    }

    /** The header button that opened the dialog gets its plain icon back. */
    static void unhighlight(String icon) {
        // activeButton is null when no header button is active, and then nothing changes.
        ImageView button = ReaderApplication.getInstance().activeButton;
        if (button != null) {
            button.setImageResource(ReaderApplication.getResourceId(icon, "drawable"));
        }
    }
}
