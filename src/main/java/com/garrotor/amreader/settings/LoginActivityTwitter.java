/*
 * Reuses LoginActivityFacebook's form and flow, overriding only the network passed to
 * SocialService.signIn and where the returned token is saved.
 */
package com.garrotor.amreader.settings;

import com.garrotor.amreader.stub.SocialService;

/**
 * LoginActivityFacebook for Twitter.
 */
public class LoginActivityTwitter extends LoginActivityFacebook {

    @Override
    String network() {
        return SocialService.TWITTER;
    }

    @Override
    void saveToken(AccountManager accountManager, String token) {
        accountManager.setTwitterToken(token);
    }
}
