/*
 * Dialog wrapper whose content SettingDialog.holder builds around a fresh AboutFragment. When the
 * dialog is dismissed, it clears the header icon's highlight through SettingDialog.unhighlight.
 */
package com.garrotor.amreader.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** The about screen as a dialog (IssueDetailActivity's header): it holds an AboutFragment. */
public class AboutDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return SettingDialog.holder(this, savedInstanceState, new AboutFragment());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        SettingDialog.unhighlight("ic_about");
    }
}
