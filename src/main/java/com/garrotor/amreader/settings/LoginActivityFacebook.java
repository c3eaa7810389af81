/*
 * Builds a one-field sign-in form in code and sends the typed name to SocialService.signIn for the
 * network that network() names. On a token it stores the token through saveToken and finishes with
 * RESULT_OK. network and saveToken are package-private hooks, so a subclass reuses the whole flow
 * for another network by overriding just those two. onCreate must run before onClick, because
 * onClick reads nameField.
 */
package com.garrotor.amreader.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.stub.SocialService;

/**
 * Signs in to Facebook with the name typed; the token is kept by AccountManager and the activity
 * returns RESULT_OK so the share that asked for it goes on.
 */
public class LoginActivityFacebook extends Activity implements View.OnClickListener {
    /**
     * Created in onCreate; onClick reads its current text on every tap.
     */
    EditText nameField;

    String network() {
        return SocialService.FACEBOOK;
    }

    void saveToken(AccountManager accountManager, String token) {
        accountManager.setFacebookToken(token);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(ReaderApplication.getResourceId("signInText", "string"));
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        nameField = new EditText(this);
        nameField.setHint(ReaderApplication.getResourceId("EmailUser", "string"));
        form.addView(nameField);
        Button signIn = new Button(this);
        signIn.setText(ReaderApplication.getResourceId("signInText", "string"));
        signIn.setOnClickListener(this);
        form.addView(signIn);
        setContentView(form);
    }

    @Override
    public void onClick(View v) {
        String token = SocialService.signIn(network(), nameField.getText().toString());
        // A null token leaves the form open and sets no result, so the user can try again; backing
        // out then returns the default RESULT_CANCELED.
        if (token != null) {
            saveToken(new AccountManager(this), token);
            setResult(RESULT_OK);
            finish();
        }
    }
}
