/*
 * Runs the account screen: signing in with email and password, showing the signed-in user, logging
 * out, asking for a password reset and changing the password. Views are resolved by resource name
 * in onCreateView. Clicks go through onClick to ServerRequestTask calls, whose answers return
 * through onApiResult, chosen by ApiAction. A login runs as a chain: token request, then user info
 * request, then saving the user through AccountManager and notifying the activity's
 * LoginStateCallback. The waiting, login, logout, change-password and forgot-password layouts are
 * shown and hidden to act as screens, and handleBackPress steps back between them.
 */
package com.garrotor.amreader.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.controller.EventController;
import com.garrotor.amreader.download.Analytics;
import com.garrotor.amreader.fragment.IssueListFragment;
import com.garrotor.amreader.fragment.LibraryFragment;
import com.garrotor.amreader.listener.ApiCallback;
import com.garrotor.amreader.model.ApiResponse;
import com.garrotor.amreader.model.ApiResult;
import com.garrotor.amreader.model.UserInfo;
import com.garrotor.amreader.network.ApiAction;
import com.garrotor.amreader.network.BillingResult;
import com.garrotor.amreader.network.ServerRequestTask;
import com.garrotor.amreader.util.AppDialog;
import com.garrotor.amreader.util.AppUtils;
import com.garrotor.amreader.util.DialogBuilder;
import com.garrotor.amreader.util.DialogMode;
import com.garrotor.amreader.util.DialogUtil;
import com.garrotor.amreader.view.ViewStyler;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * The fragment is its own click, focus, touch and API listener, so each handler tells its sources
 * apart by comparing view ids or the result's ApiAction.
 */
public class LoginSettingsFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener, ApiCallback {

	private EditText usernameField, passwordField, registeredEmailField, currentPassField, newPassField, confirmPassField;

	private Button loginButton, logoutButton, changePasswordButton, changePassActionButton;

	private LinearLayout changePassLayout, forgotPassLayout;

	private ServerRequestTask accountApi;

	private String warningTitle, loginFailedText, helpText, okText;

	private AppDialog warningDialog;

	public static boolean sessionActive = false;

	String logTag;
	Resources resources;
	AccountManager accountManager;
	DialogBuilder dialogBuilder;
	/**
	 * AccessTokenTask writes this field from a worker thread. isPasswordFormValid reloads it from
	 * AccountManager, and the user-info API result replaces it.
	 */
	UserInfo userInfo;
	/**
	 * Holds the hosting activity, cast in onAttach; an activity that does not implement
	 * LoginStateCallback makes that cast throw ClassCastException.
	 */
	LoginStateCallback loginCallback;
	/**
	 * The login button sets this to 1 before attemptLogin. It goes back to 0 when the token result
	 * arrives or the form is empty, so repeated taps cannot start a second login while one is
	 * running.
	 */
	private int pendingRequest = 0;
	private ApiResult loginResult;
	/**
	 * Built in the field initializer with this fragment, so it is ready before bindViews attaches
	 * it to the password field.
	 */
	TextView.OnEditorActionListener editorActionListener = new LoginEditorActionListener(this);
	LinearLayout waitingLayout, loginLayout, logoutLayout;
	TextView userNameText;
	private TextView signInText, forgotTitleText, changePassHeaderText, forgetPasswordText, changeYourPassText, loginDescText, changePassDescText, createAccDescText;

	/**
	 * Each id is found by name through ReaderApplication.resources and then read from the
	 * fragment's resources. This must run before initDialog, which puts these strings into the
	 * warning dialog.
	 */
	private void loadStrings() {
		warningTitle = getResources().getString(ReaderApplication.resources.getIdentifier("WarningText", "string", ReaderApplication.packageName));
		loginFailedText = getResources().getString(ReaderApplication.resources.getIdentifier("LoginFailed", "string", ReaderApplication.packageName));
		okText = getResources().getString(ReaderApplication.resources.getIdentifier("OKText", "string", ReaderApplication.packageName));
		helpText = getResources().getString(ReaderApplication.resources.getIdentifier("HelpText", "string", ReaderApplication.packageName));
	}

	/**
	 * Builds the single warning dialog that every failed login reuses. OK only cancels it, and
	 * Help opens the help_url string through an ACTION_VIEW intent.
	 */
	private void initDialog() {
		dialogBuilder = new DialogBuilder(getActivity());
		dialogBuilder.setTitle(warningTitle);
		dialogBuilder.setMessage(loginFailedText)
		.setPositiveButton(okText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		})
		.setNegativeButton(helpText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String url = getResources().getString(ReaderApplication.resources.getIdentifier("help_url", "string", ReaderApplication.packageName));
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				getActivity().startActivity(i);
			}
		});
		warningDialog = dialogBuilder.create();
	}

	private void setLayoutWidths(int sizeHorizontal, int labelWidth) {
		usernameField.setWidth(sizeHorizontal);
		passwordField.setWidth(sizeHorizontal);
		registeredEmailField.setWidth(sizeHorizontal);
		currentPassField.setWidth(sizeHorizontal);
		newPassField.setWidth(sizeHorizontal);
		confirmPassField.setWidth(sizeHorizontal);
		loginButton.setWidth(sizeHorizontal);
		logoutButton.setWidth(sizeHorizontal);
		changePasswordButton.setWidth(sizeHorizontal);
		changePassActionButton.setWidth(sizeHorizontal);
		createAccDescText.setWidth(sizeHorizontal);
		loginDescText.setWidth(sizeHorizontal);
		// The change-password description is 6/5 of the field width; for example, 480 px fields
		// give a 576 px description.
		changePassDescText.setWidth(sizeHorizontal * 6 / 5);
		forgetPasswordText.setWidth(labelWidth);
		changeYourPassText.setWidth(labelWidth);
	}

	/**
	 * Fields take a third of the screen on wide screens, three quarters on small screens and half
	 * otherwise, and labels take a quarter, three fifths or a third. For example, a 1200 px wide
	 * screen gives 400 px fields and 300 px labels. onConfigurationChanged runs this again, so the
	 * widths follow rotation.
	 */
	private void updateLayoutWidths() {
		int screenWidth = ReaderApplication.getInstance().getScreenWidth();
		if (ReaderApplication.getInstance().isWideScreen()) {
			setLayoutWidths(screenWidth / 3, screenWidth / 4);
		} else if (ReaderApplication.isSmallScreen) {
			setLayoutWidths(screenWidth * 3 / 4, screenWidth * 3 / 5);
		} else {
			setLayoutWidths(screenWidth / 2, screenWidth / 3);
		}
	}

	/**
	 * Passes only when all three entries have at least 6 characters, the current entry equals the
	 * password stored with the saved user, and the new entry equals the confirmation. For example,
	 * "abc12" fails on length before any comparison. It also reloads userInfo, whose user id the
	 * change-password request then sends.
	 */
	private boolean isPasswordFormValid() {
		String currentPass = currentPassField.getText().toString();
		String newPass = newPassField.getText().toString();
		String confirmPass = confirmPassField.getText().toString();
		userInfo = accountManager.getSavedUser();
		if (currentPass.length() < 6 || newPass.length() < 6 || confirmPass.length() < 6)
			return false;
		else if (!currentPass.equals(userInfo.getPassword()))
			return false;
		else if (!newPass.equals(confirmPass))
			return false;
		else
			return true;
	}

	/**
	 * Clears every input first, including the login fields, before showing the warning.
	 */
	private void showPasswordWarning() {
		clearFields();
		DialogUtil.showMessage(getActivity(),
				resources.getString(resources.getIdentifier("WarningText", "string", ReaderApplication.packageName)),
				resources.getString(ReaderApplication.resources.getIdentifier("warningChangePassText", "string", ReaderApplication.packageName)),
				null, null,
				DialogMode.WARNING_LOGIN_MODE);
	}

	/**
	 * Empties both the login and the change-password inputs and restores their hints. It runs on
	 * logout, after a failed password check and after a successful change.
	 */
	private void clearFields() {
		currentPassField.setText("");
		newPassField.setText("");
		confirmPassField.setText("");
		passwordField.setText("");
		usernameField.setText("");
		currentPassField.setHint(resources.getString(ReaderApplication.resources.getIdentifier("hintCurrentPassword", "string", ReaderApplication.packageName)));
		newPassField.setHint(resources.getString(ReaderApplication.resources.getIdentifier("hintNewPassword", "string", ReaderApplication.packageName)));
		confirmPassField.setHint(resources.getString(ReaderApplication.resources.getIdentifier("hintRetypePassword", "string", ReaderApplication.packageName)));
		usernameField.setHint(resources.getString(ReaderApplication.resources.getIdentifier("EmailText", "string", ReaderApplication.packageName)));
		passwordField.setHint(resources.getString(ReaderApplication.resources.getIdentifier("PasswordText", "string", ReaderApplication.packageName)));
	}

	/**
	 * Starts the first step of the login chain; the answer comes back in onApiResult as
	 * ActionGetLoginToken.
	 */
	final void attemptLogin() {
		Analytics.logLogin();
		// Each attempt gets a new ServerRequestTask with this fragment as the callback.
		accountApi = new ServerRequestTask(this);
		// Both fields must be non-empty. Otherwise no request is sent, pendingRequest is reset so
		// the button works again, and the warning dialog is shown.
		if ((usernameField.getText() != null && passwordField.getText() != null) && (!usernameField.getText().toString().equals("") && !passwordField.getText().toString().equals(""))) {
			waitingLayout.setVisibility(View.VISIBLE);
			accountApi.login(usernameField.getText().toString(), passwordField.getText().toString());
		} else {
			pendingRequest = 0;
			warningDialog.show();
		}
	}

	/**
	 * Undoes a login. It clears the inputs, tells the activity, deletes the saved user, clears the
	 * token and user data held by ReaderApplication, logs analytics, sends event 27 through
	 * EventController, and shows the login layout again.
	 */
	public void logout() {
		clearFields();
		loginCallback.onLoginStateChanged(false, null);
		accountManager = new AccountManager(getActivity());
		accountManager.clearSavedUser();

		ReaderApplication.getInstance().clearLoginToken();
		ReaderApplication.getInstance().clearUserData();
		Analytics.logLogout();
		EventController.getInstance().sendEvent(27);
		waitingLayout.setVisibility(View.GONE);
		logoutLayout.setVisibility(View.GONE);
		loginLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Makes a blocking HTTP GET of AppConfig.USER_INFO_URL with the token in an OAuth
	 * Authorization header, so it must run off the main thread, as AccessTokenTask calls it. It
	 * always returns a UserInfo. After a non-200 status, a network error, or JSON without
	 * userName, userId or email, none of its fields are set, because the setters run only after
	 * all three keys have been read.
	 */
	UserInfo fetchUserInfo(String token) {
		String result = null;
		UserInfo userInfo = new UserInfo();
		HttpResponse response;
		HttpClient httpclient = new DefaultHttpClient();
		String url = AppConfig.USER_INFO_URL;

		HttpGet httpget = new HttpGet(url);
		httpget.setHeader("Content-Type", "x-zip");
		httpget.setHeader("Authorization", "OAuth " + token);
		try {
			response = httpclient.execute(httpget);
			InputStream is = response.getEntity().getContent(); // Get the data
			// in the entity
			if (response.getStatusLine().getStatusCode() == 200) {
				if ((is == null) && (response.getEntity().getContent() != null)) {
					// Only wrap a new one, if the original one was null
					is = new BufferedInputStream(response.getEntity().getContent());
				}
				result = AppUtils.readStream(is);
				is.close();
				try {
					JSONObject jObject = new JSONObject(result);
					String userName = jObject.getString("userName");
					String userId = jObject.getString("userId");
					String email = jObject.getString("email");
					userInfo.setEmail(email);
					userInfo.setUserId(userId);
					userInfo.setUserName(userName);
					// The stored password comes from the password field on screen, not from the
					// response.
					userInfo.setPassword(passwordField.getText().toString().trim());
				} catch (Exception e) {

				}
			} else {
				if (response.getStatusLine().getStatusCode() == 404) {

				} else {

				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return userInfo;
	}

	/**
	 * Acts only on request code 4 with RESULT_OK. It reads the access_token extra and fetches the
	 * profile in an AccessTokenTask; other codes and cancelled results are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The login activity returned an access token
		if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
			String token = data.getStringExtra("access_token");
			new AccessTokenTask(this, true, token).execute();
		}
	}
	/**
	 * Resolves every view by its resource name through getIdentifier, wires this fragment as their
	 * listener, and sets their widths. The view fields stay null until this has run.
	 */
	private void bindViews(View view) {
		loginButton = (Button) view.findViewById(ReaderApplication.resources.getIdentifier("login_button",
				"id", ReaderApplication.packageName));
		logoutButton = (Button) view.findViewById(ReaderApplication.resources.getIdentifier("logout_button",
				"id", ReaderApplication.packageName));
		usernameField = (EditText) view.findViewById(ReaderApplication.resources
				.getIdentifier("username_txt", "id", ReaderApplication.packageName));
		passwordField = (EditText) view.findViewById(ReaderApplication.resources
				.getIdentifier("password_txt", "id", ReaderApplication.packageName));
		waitingLayout = (LinearLayout) view.findViewById(ReaderApplication.resources
				.getIdentifier("waiting_login", "id", ReaderApplication.packageName));
		loginLayout = (LinearLayout) view.findViewById(ReaderApplication.resources
				.getIdentifier("rl_login", "id", ReaderApplication.packageName));
		logoutLayout = (LinearLayout) view.findViewById(ReaderApplication.resources
				.getIdentifier("rl_logout", "id", ReaderApplication.packageName));
		forgetPasswordText = (TextView) view.findViewById(ReaderApplication.resources
				.getIdentifier("txtForgetPassword", "id", ReaderApplication.packageName));

		registeredEmailField = (EditText) view.findViewById(ReaderApplication.resources
				.getIdentifier("edit_email_registered", "id", ReaderApplication.packageName));

		changePasswordButton = (Button) view.findViewById(ReaderApplication.resources
				.getIdentifier("btnChangePassword", "id", ReaderApplication.packageName));
		changePassActionButton = (Button) view.findViewById(ReaderApplication.resources
				.getIdentifier("btnChangePassAction", "id", ReaderApplication.packageName));
		changePassLayout = (LinearLayout) view.findViewById(ReaderApplication.resources
				.getIdentifier("rl_changePass", "id", ReaderApplication.packageName));
		forgotPassLayout = (LinearLayout) view.findViewById(ReaderApplication.resources
				.getIdentifier("rl_forgotPass", "id", ReaderApplication.packageName));
		signInText = (TextView) view.findViewById(ReaderApplication.resources
				.getIdentifier("tv_signIn", "id", ReaderApplication.packageName));
		forgotTitleText = (TextView) view.findViewById(ReaderApplication.resources
				.getIdentifier("tv_title_forgotPass", "id", ReaderApplication.packageName));
		currentPassField = (EditText) view.findViewById(ReaderApplication.resources
				.getIdentifier("edit_current_pass", "id", ReaderApplication.packageName));
		newPassField = (EditText) view.findViewById(ReaderApplication.resources
				.getIdentifier("edit_new_pass", "id", ReaderApplication.packageName));
		confirmPassField = (EditText) view.findViewById(ReaderApplication.resources
				.getIdentifier("edit_pass_confirm", "id", ReaderApplication.packageName));
		loginDescText = (TextView) view.findViewById(ReaderApplication.resources
				.getIdentifier("tv_desc_login_screen", "id", ReaderApplication.packageName));
		changeYourPassText = (TextView) view.findViewById(ReaderApplication.resources
				.getIdentifier("tvChangeYourPass", "id", ReaderApplication.packageName));
		changePassHeaderText = (TextView) view.findViewById(ReaderApplication.resources
				.getIdentifier("tv_header_changePass", "id", ReaderApplication.packageName));
		changePassDescText = (TextView) view.findViewById(ReaderApplication.resources
				.getIdentifier("tv_desc_changePass",
						"id", ReaderApplication.packageName));
		createAccDescText = (TextView) view.findViewById(ReaderApplication.resources
				.getIdentifier("tv_desc_create_acc", "id", ReaderApplication.packageName));

		userNameText = (TextView) view.findViewById(ReaderApplication.resources
				.getIdentifier("tv_userName", "id", ReaderApplication.packageName));
		// The touch and focus handlers on the two login fields make them focusable, toggle the
		// cursor and restore the hints.
		usernameField.setOnTouchListener(this);
		usernameField.setOnFocusChangeListener(this);

		passwordField.setOnTouchListener(this);
		passwordField.setOnFocusChangeListener(this);
		changePassActionButton.setOnClickListener(this);
		changePasswordButton.setOnClickListener(this);
		changeYourPassText.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		logoutButton.setOnClickListener(this);
		forgetPasswordText.setOnClickListener(this);
		passwordField.setOnEditorActionListener(editorActionListener);
		updateLayoutWidths();
	}

	/**
	 * A saved user means the user is already signed in. The logout layout then shows the display
	 * name, or the email when no display name is stored. With no saved user, the layouts keep the
	 * visibility set by the layout file.
	 */
	private void loadUserState() {
		accountManager = new AccountManager(getActivity());
		userInfo = accountManager.getSavedUser();
		if (userInfo != null) {// user has logged in
			loginLayout.setVisibility(View.GONE);
			logoutLayout.setVisibility(View.VISIBLE);
			userNameText.setText((userInfo.getDisplayName() == null ? userInfo.getEmail() : userInfo.getDisplayName()));
		}
	}

	private void styleControls() {
		ArrayList<View> buttonViews = new ArrayList<View>();
		buttonViews.add(loginButton);
		buttonViews.add(changePasswordButton);
		buttonViews.add(logoutButton);
		buttonViews.add(changePasswordButton);
		buttonViews.add(changePassActionButton);
		ViewStyler.styleButtons(buttonViews, true);
		
		// Titles get the app-wide title style from ReaderApplication's AppStyle.
		ViewStyler.styleTitles(ReaderApplication.getInstance().getAppStyle().titleStyle, new TextView[] { signInText, changePassHeaderText, forgotTitleText });
	}

	/**
	 * The order matters. Views are bound first, strings are loaded before the dialog that uses
	 * them, and the saved user is read after the layouts it shows or hides exist.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(ReaderApplication.resources.getIdentifier("account_settings_login",
				"layout", ReaderApplication.packageName), container, false);

		bindViews(rootView);
		loadStrings();
		initDialog();
		loadUserState();
		styleControls();
		return rootView;
	}

	/**
	 * Sets logTag, resources and loginCallback before onCreateView runs; clearFields,
	 * showPasswordWarning and every login step read them.
	 */
	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		logTag = getActivity().getClass().getName();
		resources = getResources();
		loginCallback = (LoginStateCallback) getActivity();
	}


	/**
	 * Returns false when back closes the forgot-password or change-password layout, going back to
	 * the login or logout layout respectively. True lets the host handle back itself.
	 * Forgot-password is checked first.
	 */
	public boolean handleBackPress() {

		boolean allow = false;
		if (forgotPassLayout.getVisibility() == View.VISIBLE) {
			allow = false;
			forgotPassLayout.setVisibility(View.GONE);
			loginLayout.setVisibility(View.VISIBLE);
		} else if (changePassLayout.getVisibility() == View.VISIBLE) {
			allow = false;
			changePassLayout.setVisibility(View.GONE);
			logoutLayout.setVisibility(View.VISIBLE);
		} else {
			allow = true;
		}
		return allow;
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(logTag, "onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(logTag, "onStop");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.i(logTag, "onDestroyView");
	}

	@Override
	public void onClick(View v) {
		// While pendingRequest is 1, a tap on the login button sends nothing.
		if (v.getId() == loginButton.getId()) {
			if (ReaderApplication.isOnline) {
				if (pendingRequest == 0) {
					pendingRequest = 1;
					attemptLogin();
					AppUtils.hideKeyboard(getActivity());
				}
			} else {
				DialogUtil.showNoConnection(getActivity());
			}

		} else if (v.getId() == logoutButton.getId()) {
			// This only opens a confirmation dialog; logout itself is not called from this method.
			DialogUtil.showLogoutConfirm(getActivity());
		} else if (v.getId() == forgetPasswordText.getId()) {
			loginCallback.showForgotPassword();
			forgotPassLayout.setVisibility(View.VISIBLE);
			loginLayout.setVisibility(View.GONE);
		} else if (v.getId() == changeYourPassText.getId()) {
			// The change-password link also calls showForgotPassword on the activity before
			// showing the change-password layout.
			loginCallback.showForgotPassword();
			showChangePassword();
		} else if (v.getId() == changePasswordButton.getId()) {
			// changePasswordButton submits the forgot-password email; the password change itself
			// is sent by changePassActionButton.
			submitForgotPassword();
		} else if (v.getId() == changePassActionButton.getId()) {
			// Validation runs before the online check, so an invalid form shows the password
			// warning even when offline.
			if (isPasswordFormValid()) {
				waitingLayout.setVisibility(View.VISIBLE);
				try {
					if (ReaderApplication.isOnline)
						new ServerRequestTask(this).changePassword(userInfo.getUserId(), currentPassField.getText().toString(),
								newPassField.getText().toString(), confirmPassField.getText().toString());
					else {
						waitingLayout.setVisibility(View.GONE);
						DialogUtil.showNoConnection(getActivity());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				showPasswordWarning();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateLayoutWidths();
	}

	/**
	 * The only check on the email is that it contains "@". For example, "a@b" sends a request,
	 * while "ab" shows a toast and sends nothing.
	 */
	public void submitForgotPassword() {
		if (!registeredEmailField.getText().toString().contains("@")) {
			Toast.makeText(getActivity(), "This email not valid", Toast.LENGTH_LONG).show();
			return;
		}
		waitingLayout.setVisibility(View.VISIBLE);
		if (ReaderApplication.isOnline)
			new ServerRequestTask(this).forgotPassword(registeredEmailField.getText().toString());
		else {
			waitingLayout.setVisibility(View.GONE);
			DialogUtil.showNoConnection(getActivity());
		}
	}

	public void showChangePassword() {
		logoutLayout.setVisibility(View.GONE);
		changePassLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * One handler serves every ServerRequestTask this fragment starts, dispatching on the result's
	 * ApiAction.
	 */
	@Override
	public void onApiResult(ServerRequestTask serverRequestTask, BillingResult result) {
		if (result.getAction() == ApiAction.ActionGetLoginURI) {
			if (result.isSuccess()) {

			}
		} else if (result.getAction() == ApiAction.ActionGetLoginToken) {
			// This is reset before the result is checked, so the login button works again after
			// both success and failure.
			pendingRequest = 0;
			loginResult = (ApiResult) result.getData();

			if (loginResult != null) {
				if (loginResult.isSuccess()) {

					// The access token and its expiry, parsed with Integer.parseInt, are stored in
					// ReaderApplication before the user-info request, the next step of the chain,
					// is sent.
					ReaderApplication.getInstance().setLoginToken(loginResult.getToken().getAccessToken(), Integer.parseInt(loginResult.getToken().getExpiresIn()));
					new ServerRequestTask(this).requestUserInfo();

				} else {
					waitingLayout.setVisibility(View.GONE);
					warningDialog.show();
				}
			} else {
				waitingLayout.setVisibility(View.GONE);
				warningDialog.show();
			}
		} else if (result.getAction() == ApiAction.ActionGetUserInfo) {
			userInfo = (UserInfo) result.getData();
			if (userInfo != null) {
				// The password typed for this login is stored with the user, so
				// isPasswordFormValid can later compare the current-password entry against it.
				userInfo.setPassword(passwordField.getText().toString());
				accountManager.saveUser(userInfo);
				ReaderApplication.getInstance().setUserId(userInfo.getUserId());
				if (EventController.getInstance() != null) {
					// Event 10 is sent only when an EventController instance exists.
					EventController.getInstance().sendEvent(10);
				}
				ReaderApplication.userName = userInfo.getUserName();
				loginCallback.onLoginStateChanged(true, userInfo);

				waitingLayout.setVisibility(View.GONE);
				loginLayout.setVisibility(View.GONE);
				logoutLayout.setVisibility(View.VISIBLE);
				userNameText.setText((userInfo.getDisplayName() == null ? userInfo.getEmail() : userInfo.getDisplayName()));

				// The same follow-up as in AccessTokenTask: the active mode decides whether the
				// issue list or the library fragment continues.
				if (ReaderApplication.getInstance().isIssueListMode()) {
					IssueListFragment.getInstance().onReady();
				} else {
					LibraryFragment.getInstance().onIssueFlowComplete();
				}

			} else {
				waitingLayout.setVisibility(View.GONE);
				warningDialog.show();
			}
		} else if (result.getAction() == ApiAction.ActionForgotPassword) {
			// The server message is shown as a toast whenever a response exists. Only a successful
			// response returns to the login layout, so after a failure the user stays on the form
			// to try again.
			ApiResponse response = (ApiResponse) result.getData();
			waitingLayout.setVisibility(View.GONE);
			if (response != null) {
				Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_LONG).show();
			}
			if (response != null && response.isSuccess()) {
				forgotPassLayout.setVisibility(View.GONE);
				loginLayout.setVisibility(View.VISIBLE);
			}
		} else if (result.getAction() == ApiAction.ActionChangePassword) {
			// The waiting layout is hidden first, so it disappears on every outcome.
			waitingLayout.setVisibility(View.GONE);
			ApiResponse createResult = (ApiResponse) result.getData();
			try {
				// On success, the new password replaces the stored one, so the next change
				// compares against it. A null response throws here and reaches the catch, which
				// shows the same "Fail" toast as a rejected change.
				if (createResult.isSuccess()) {
					userInfo.setPassword(newPassField.getText().toString());
					accountManager.saveUser(userInfo);
					clearFields();
					changePassLayout.setVisibility(View.GONE);
					logoutLayout.setVisibility(View.VISIBLE);
					DialogUtil.showMessage(getActivity(),
							resources.getString(ReaderApplication.resources.getIdentifier("successText", "string", ReaderApplication.packageName)),
							resources.getString(ReaderApplication.resources.getIdentifier("yourPassWasChangeText", "string", ReaderApplication.packageName)),
							null,
							null,
							DialogMode.WARNING_LOGIN_MODE);
				} else
					Toast.makeText(getActivity(), "Fail", Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				Toast.makeText(getActivity(), "Fail", Toast.LENGTH_LONG).show();
			}

		}
	}

	/**
	 * The cursor is shown only while a field has focus, and the hint is restored when focus
	 * leaves. The username hint here uses the EmailUser string, while clearFields uses EmailText.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v.getId() == usernameField.getId()) {
			usernameField.setCursorVisible(hasFocus);
			if (!hasFocus)
				usernameField.setHint(ReaderApplication.resources.getString(ReaderApplication.resources
						.getIdentifier("EmailUser", "string",
								ReaderApplication.packageName)));
		} else if (v.getId() == passwordField.getId()) {
			passwordField.setCursorVisible(hasFocus);
			if (!hasFocus)
				passwordField.setHint(ReaderApplication.resources.getString(ReaderApplication.resources
						.getIdentifier("PasswordText", "string",
								ReaderApplication.packageName)));
		}
	}

	/**
	 * Makes the login fields focusable on touch and returns false, so normal touch handling still
	 * focuses the field and places the cursor.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if ((v.getId() == usernameField.getId()) || (v.getId() == passwordField.getId())) {
			v.setFocusable(true);
			v.setFocusableInTouchMode(true);
		}
		return false;
	}
}
