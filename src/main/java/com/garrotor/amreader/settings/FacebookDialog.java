/*
 * Builds an AlertDialog with an editable copy of the shared text and a preview of the shared
 * image, both taken from the fragment's arguments. OK posts the edited text and the image through
 * SocialService, using network() and token(). A subclass can override those two methods to post to
 * another network with its own token.
 */
package com.garrotor.amreader.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.image.ImageLoader;
import com.garrotor.amreader.stub.SocialService;

/**
 * Shows the text and image to share and posts them with the signed-in Facebook account.
 */
public class FacebookDialog extends DialogFragment {
    public static final String TAG_SHARED_TEXT = "TAG_SHARED_TEXT", TAG_SHARED_IMAGE = "TAG_SHARED_IMAGE";

    /**
     * Kept as a field so the OK handler reads the text as edited, not the original argument.
     */
    EditText textField;

    String network() {
        return SocialService.FACEBOOK;
    }

    String token(AccountManager accountManager) {
        return accountManager.getFacebookToken();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Declared final so the click listener can use it; the same value goes to the preview and
        // to the post.
        final String image = getArguments().getString(TAG_SHARED_IMAGE);
        LinearLayout form = new LinearLayout(getActivity());
        form.setOrientation(LinearLayout.VERTICAL);
        textField = new EditText(getActivity());
        textField.setText(getArguments().getString(TAG_SHARED_TEXT));
        form.addView(textField);
        ImageView imageView = new ImageView(getActivity());
        form.addView(imageView);
        new ImageLoader(getActivity(), 300).displayImage(image, imageView, true);
        return new AlertDialog.Builder(getActivity())
                .setTitle(ReaderApplication.getResourceId("share_menu_title", "string"))
                .setView(form)
                .setPositiveButton(ReaderApplication.getResourceId("OKText", "string"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The token is read from AccountManager when OK is tapped, not when the
                        // dialog opens; if no token is saved, null is passed.
                        SocialService.post(network(), token(new AccountManager(getActivity())), textField.getText().toString(), image);
                    }
                })
                .setNegativeButton(ReaderApplication.getResourceId("CancelText", "string"), null)
                .create();
    }
}
