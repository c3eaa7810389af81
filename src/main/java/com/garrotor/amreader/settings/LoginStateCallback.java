/*
 * The host activity implements this; LoginSettingsFragment calls it on login, logout and the
 * password screens.
 */
package com.garrotor.amreader.settings;

import com.garrotor.amreader.model.UserInfo;

/*
 *We need a callback to do certain things when we log in or out.
 */
public interface LoginStateCallback {
	void showForgotPassword();
	void onLoginStateChanged(boolean newState, UserInfo userInfo);
}
