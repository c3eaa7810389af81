/*
 * Fetches the user profile off the main thread from an access token and, when a user name comes
 * back, applies the logged-in state to the owning LoginSettingsFragment. doInBackground stores the
 * result in the fragment's userInfo field, and onPostExecute passes it to onUserLoaded on the main
 * thread. That method saves the user, tells the login callback, swaps the visible layouts and lets
 * the issue list or library fragment continue.
 */
package com.garrotor.amreader.settings;

import android.os.AsyncTask;
import android.view.View;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.fragment.IssueListFragment;
import com.garrotor.amreader.fragment.LibraryFragment;
import com.garrotor.amreader.model.UserInfo;

/*
   * Fetches the user's profile with the access token returned by the login
   * activity and then shows the logged-in state.
   */
class AccessTokenTask extends AsyncTask<Void, Void, UserInfo> {
    final LoginSettingsFragment fragment;
    private String token;

    public AccessTokenTask(LoginSettingsFragment settingsFragment, boolean b, String token) {
      this.fragment = settingsFragment;
      this.token = token;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected UserInfo doInBackground(Void... params) {
      // This runs on the worker thread. fetchUserInfo always returns a UserInfo object, so a
      // failed fetch shows up as a null user name rather than a null result.
      fragment.userInfo = fragment.fetchUserInfo(token);
      return fragment.userInfo;
    }

    @Override
    protected void onPostExecute(UserInfo userInfo) {
      onUserLoaded(userInfo);
    }

    /**
     * When the profile has no user name, nothing happens: the saved account and the layouts stay
     * as they were.
     */
    protected void onUserLoaded(UserInfo userInfo) {
      // update app that user has been authorized
      if (userInfo != null && userInfo.getUserName() != null) {
        ReaderApplication.userName = userInfo.getUserName();
        fragment.accountManager.saveUser(userInfo);
        fragment.loginCallback.onLoginStateChanged(true, userInfo);

        fragment.waitingLayout.setVisibility(View.GONE);
        fragment.loginLayout.setVisibility(View.GONE);
        fragment.logoutLayout.setVisibility(View.VISIBLE);
        fragment.userNameText.setText(userInfo.getUserName());

        if (ReaderApplication.getInstance().isIssueListMode()) {
          IssueListFragment.getInstance().onReady();
        } else {
          LibraryFragment.getInstance().onIssueFlowComplete();
        }
      }
    }
  }
