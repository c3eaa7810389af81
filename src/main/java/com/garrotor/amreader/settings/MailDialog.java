/*
 * Builds a mail form dialog from its fragment arguments and, on Send, hands the edited fields to
 * the system as an ACTION_SEND intent. onCreateDialog reads the arguments, composes the body and
 * fills three EditText fields. send reads those fields later, and they are the only state the two
 * methods share. getArguments() must not be null, because onCreateDialog reads from it without a
 * check.
 */
package com.garrotor.amreader.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderApplication;

/**
 * The mail form for a shared story or a mailto link: address, subject and text. Send hands the
 * mail to the device's mail app (ACTION_SEND through the mail client chooser).
 */
public class MailDialog extends DialogFragment {
    /**
     * Keys of the arguments bundle; the text values onCreateDialog reads default to the empty
     * string when absent.
     */
    public static final String TAG_EMAIL_SUBJECT = "TAG_EMAIL_SUBJECT", TAG_EMAIL_MAILTO = "TAG_EMAIL_MAILTO",
            TAG_SHARED_TEXT = "TAG_SHARED_TEXT", TAG_EMAIL_ISSUE_ID = "TAG_EMAIL_ISSUE_ID", TAG_EMAIL_STORY_ID = "TAG_EMAIL_STORY_ID",
            TAG_EMAIL_STORY_TITLE = "TAG_EMAIL_STORY_TITLE", TAG_EMAIL_ISSUE_NAME = "TAG_EMAIL_ISSUE_NAME";

    EditText mailtoField, subjectField, textField;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // With no shared text the body starts empty, so a story-only share holds just the share
        // line added below.
        String text = args.getString(TAG_SHARED_TEXT, "");
        // A story's mail ends with the line the other shares use: title, issue, app and link.
        if (args.getString(TAG_EMAIL_STORY_TITLE) != null) {
            // The format gets, in order, the story title, the issue name, the publication name and
            // the share URL. For example, shared text "Hi" becomes "Hi", a blank line, then that
            // formatted line.
            text += "\n\n" + getString(ReaderApplication.getResourceId("shareFacebookTwitter", "string"),
                    args.getString(TAG_EMAIL_STORY_TITLE), args.getString(TAG_EMAIL_ISSUE_NAME), AppConfig.publicationName, AppConfig.shareUrl);
        }
        LinearLayout form = new LinearLayout(getActivity());
        form.setOrientation(LinearLayout.VERTICAL);
        // Only the address field gets a hint; the subject and body fields show their prefilled
        // text.
        mailtoField = addField(form, args.getString(TAG_EMAIL_MAILTO, ""), "EmailText");
        subjectField = addField(form, args.getString(TAG_EMAIL_SUBJECT, ""), null);
        textField = addField(form, text, null);
        return new AlertDialog.Builder(getActivity())
                .setTitle(ReaderApplication.getResourceId("share_menu_title", "string"))
                .setView(form)
                .setPositiveButton(ReaderApplication.getResourceId("sendText", "string"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        send();
                    }
                })
                .setNegativeButton(ReaderApplication.getResourceId("CancelText", "string"), null)
                .create();
    }

    /**
     * Appends a prefilled EditText to form in call order, so the screen order is address, subject,
     * body. hint is a string resource name, or null for no hint.
     */
    private EditText addField(LinearLayout form, String value, String hint) {
        EditText field = new EditText(getActivity());
        field.setText(value);
        if (hint != null) {
            field.setHint(ReaderApplication.getResourceId(hint, "string"));
        }
        form.addView(field);
        return field;
    }

    void send() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle mail.
        intent.setType("message/rfc822");
        // EXTRA_EMAIL takes an array. The single typed address is trimmed so stray spaces don't
        // reach the mail app, while the subject and body go as typed.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { mailtoField.getText().toString().trim() });
        intent.putExtra(Intent.EXTRA_SUBJECT, subjectField.getText().toString());
        intent.putExtra(Intent.EXTRA_TEXT, textField.getText().toString());
        // Wrapping the intent in a chooser shows the list of mail apps on every send.
        startActivity(Intent.createChooser(intent, getString(ReaderApplication.getResourceId("choice_mail_client", "string"))));
    }
}
