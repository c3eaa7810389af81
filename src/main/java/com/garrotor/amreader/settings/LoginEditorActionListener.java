/*
 * Sends the keyboard's done action through ReaderApplication.isOnline. When online it calls
 * attemptLogin on the owning fragment and hides the keyboard; when offline it only shows the
 * no-connection dialog. Other action ids are ignored.
 */
package com.garrotor.amreader.settings;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.util.AppUtils;
import com.garrotor.amreader.util.DialogUtil;

/*
* Called when the user presses the done action on the soft keyboard of the
* password field. It starts a login like the login button.
*/
class LoginEditorActionListener implements TextView.OnEditorActionListener {

  final LoginSettingsFragment settingsFragment;

  LoginEditorActionListener(LoginSettingsFragment fragment) {
    settingsFragment = fragment;
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    if (actionId == EditorInfo.IME_ACTION_DONE) {
      if (ReaderApplication.isOnline) {
        settingsFragment.attemptLogin();
        AppUtils.hideKeyboard(settingsFragment.getActivity());
      } else {
        DialogUtil.showNoConnection(settingsFragment.getActivity());
      }

    }
    // Returning false leaves the event unconsumed, so the keyboard's default handling of the
    // action still runs.
    return false;
  }

}
