/*
 * Builds and shows the app's alert dialogs. Most helpers fetch a title and message from string
 * resources by name and hand them to showDialog, whose DialogMode picks the buttons and what each
 * click does: dismissing, opening system settings, logging out, or starting the add-account
 * screen. The retry and message dialogs build their own buttons instead. Several click actions
 * cast the given context or fragment, so callers must pass a LogoutListener for logout, a
 * FragmentActivity for adding an account, and a BaseIssueFragment for retry.
 */
package com.garrotor.amreader.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.fragment.BaseIssueFragment;
import com.garrotor.amreader.listener.Callback;

public class DialogUtil {
	/**
	 * Uses the no-internet strings with OK and Settings buttons.
	 */
	public static void showNoInternetDialog(Context context) {
		showDialog(context, context.getString(AppUtils.getResourceId("no_internet_connection_title", "string")), context.getString(AppUtils.getResourceId("no_internet_connection", "string")), null, null, DialogMode.NOINTERNET_MODE);
	}

	/**
	 * issueName must not be null because it is upper-cased into the message. fragment must be a
	 * BaseIssueFragment: Retry calls openCachedIssue and Cancel calls refreshIssue on it for the
	 * same issue id.
	 */
	public static void showRetryDialog(Context context, final Fragment fragment, final String issueId, String issueName) {
		DialogBuilder dialog_builder = new DialogBuilder(context);
		dialog_builder.setMessage("Download issue " + issueName.toUpperCase() + " fail .\n" + ReaderApplication.resources.getString(ReaderApplication.resources.getIdentifier("no_internet_connection", "string", ReaderApplication.packageName)));
		dialog_builder.setTitle(ReaderApplication.resources.getIdentifier("no_internet_connection_title", "string", ReaderApplication.packageName));
		dialog_builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				((BaseIssueFragment) fragment).openCachedIssue(issueId);
				dialog.dismiss();
			}
		});
		dialog_builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				((BaseIssueFragment) fragment).refreshIssue(issueId);
				dialog.dismiss();
			}
		});
		Dialog ald = dialog_builder.create();
		ald.show();
	}

	/**
	 * Shows the no-internet dialog; the OK button runs the callback.
	 * 
	 * @param context
	 * @param callback
	 */
	public static void showMessageDialog(Context context, final Callback callback) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		// Message, title, icon and button label are all passed as resource ids found by name.
		alertDialogBuilder.setMessage(ReaderApplication.resources.getIdentifier("no_internet_connection", "string", ReaderApplication.packageName));

		alertDialogBuilder.setTitle(ReaderApplication.resources.getIdentifier("no_internet_connection_title", "string", ReaderApplication.packageName));

		alertDialogBuilder.setIcon(ReaderApplication.resources.getIdentifier("app_icon", "drawable", ReaderApplication.packageName));

		alertDialogBuilder.setPositiveButton(ReaderApplication.resources.getIdentifier("com_facebook_dialogloginactivity_ok_button", "string", ReaderApplication.packageName), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Any exception thrown by the callback is swallowed, so a failure there leaves no
				// trace.
				try {
					if (callback != null) {

						callback.onCallback();

					}
				} catch (Exception e) {
					// nothing
				}
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

	/**
	 * Shows the unavailable-issue strings with a single OK button.
	 */
	public static void showIssueUnavailableDialog(Context context, String issue) {
		showDialog(context, context.getString(AppUtils.getResourceId("issue_unavaiable", "string")), context.getString(AppUtils.getResourceId("issue_unavaiable_desc", "string")), null, null, DialogMode.UNAVAI_ISSUE_MODE);
	}

	/**
	 * show dialog
	 * 
	 * @param title
	 *            : title of dialog
	 * @param message
	 *            : message of dialog
	 */
	public static void showDialog(final Context context, String title, String message, String btnName1, String btnName2, DialogMode mode) {
		// Each case below sets the buttons for its mode; the labels are resource ids looked up by
		// name.
		DialogBuilder dialogBuilder = new DialogBuilder(context);
		dialogBuilder.setTitle(title).setMessage(message);
		switch (mode) {
		case WARNING_LOGIN_MODE:
			dialogBuilder.setPositiveButton(AppUtils.getResourceId("OKText", "string"), new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			break;
		case LOGOUT_MODE:

			dialogBuilder.setPositiveButton(AppUtils.getResourceId("OKText", "string"), new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					((LogoutListener) context).onLogout();
					dialog.dismiss();
				}
			}).setNegativeButton(AppUtils.getResourceId("CancelText", "string"), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});

			break;
		case NOINTERNET_MODE:
			dialogBuilder.setPositiveButton(ReaderApplication.resources.getIdentifier("com_facebook_dialogloginactivity_ok_button", "string", ReaderApplication.packageName), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					// cancel rather than dismiss, so any cancel listener on the dialog also runs
					// before it closes.
					dialog.cancel();
				}
			}).setNegativeButton(ReaderApplication.resources.getIdentifier("SettingsText", "string", ReaderApplication.packageName), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Opens the general system settings screen.
					context.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
					dialog.dismiss();
				}
			});
			break;
		case UNAVAI_ISSUE_MODE:
			dialogBuilder.setPositiveButton(AppUtils.getResourceId("OKText", "string"), new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			break;
		case ERROR_DOWNLOADING_ISSUE_MODE:
			dialogBuilder.setPositiveButton(ReaderApplication.resources.getIdentifier("com_facebook_dialogloginactivity_ok_button", "string", ReaderApplication.packageName), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			}).setNegativeButton(ReaderApplication.resources.getIdentifier("SettingsText", "string", ReaderApplication.packageName), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Unlike the no-internet case, Settings here opens the Wi-Fi settings screen.
					context.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
					dialog.dismiss();
				}
			});
			break;
		case ADD_ACC_GG_MODE:
			dialogBuilder.setNegativeButton(ReaderApplication.resources.getIdentifier("CancelText", "string", ReaderApplication.packageName), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			}).setPositiveButton(ReaderApplication.resources.getIdentifier("action_add", "string", ReaderApplication.packageName), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					Intent intent = new Intent(android.provider.Settings.ACTION_ADD_ACCOUNT);
					// Limits the add-account screen to accounts that sync the calendar authority.
					intent.putExtra(android.provider.Settings.EXTRA_AUTHORITIES, new String[] { "com.android.calendar" });

					// For admins the application-wide addAccountPending flag is set; for other
					// users the launched screen is flagged to be cleared when the task is reset.
					if (ReaderApplication.getInstance().isAdminUser()) {
						ReaderApplication.addAccountPending = true;
					}
					else {
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					}

					((FragmentActivity) context).startActivityForResult(intent, 1003);
					dialog.dismiss();
				}
			});
			break;
		}
		Dialog ald = dialogBuilder.create();
		// The two single-button modes hide the negative button on the builder after create() has
		// built the dialog.
		if (mode == DialogMode.WARNING_LOGIN_MODE || mode == DialogMode.UNAVAI_ISSUE_MODE) {
			dialogBuilder.hideNegativeButton();
		}
		ald.show();
	}

	/**
	 * Same as showNoInternetDialog.
	 */
	public static void showNoConnection(Context context) {
		showNoInternetDialog(context);
	}

	/**
	 * Same as showDialog.
	 */
	public static void showMessage(Context context, String title, String message, String btnName1, String btnName2, DialogMode mode) {
		showDialog(context, title, message, btnName1, btnName2, mode);
	}

	/**
	 * Same as showLogoutDialog.
	 */
	public static void showLogoutConfirm(Context context) {
		showLogoutDialog(context);
	}

	/**
	 * Shows the missing Google account strings with Cancel and Add buttons.
	 */
	public static void showNoGoogleAccountDialog(Context context) {
		showDialog(context, context.getString(AppUtils.getResourceId("no_account_google_title", "string")), context.getString(AppUtils.getResourceId("no_account_google", "string")), null, null, DialogMode.ADD_ACC_GG_MODE);
	}

	/**
	 * Reuses the no-internet title and message, but its Settings button opens Wi-Fi settings.
	 */
	public static void showDownloadErrorDialog(Context context) {
		showDialog(context, context.getString(AppUtils.getResourceId("no_internet_connection_title", "string")), context.getString(AppUtils.getResourceId("no_internet_connection", "string")), null, null, DialogMode.ERROR_DOWNLOADING_ISSUE_MODE);
	}

	/**
	 * show dialog logout
	 * 
	 * @param context
	 *            : context of activity, must implement LogoutListener
	 */
	public static void showLogoutDialog(Context context) {

		// The sign-out button text doubles as the dialog title.
		showDialog(context, context.getString(AppUtils.getResourceId("btnSignout_issueList", "string")), context.getString(AppUtils.getResourceId("dialog_confirm_signout", "string")), null, null, DialogMode.LOGOUT_MODE);
	}
}
