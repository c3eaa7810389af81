/*
 * Reuses FacebookDialog and overrides only the network name and the stored token it reads, so the
 * post goes to Twitter with the Twitter token.
 */
package com.garrotor.amreader.settings;

import com.garrotor.amreader.stub.SocialService;

/**
 * FacebookDialog for Twitter: the text (cut to 160 by the callers) and image posted with the Twitter account.
 */
public class TwitterDialog extends FacebookDialog {

    @Override
    String network() {
        return SocialService.TWITTER;
    }

    @Override
    String token(AccountManager accountManager) {
        return accountManager.getTwitterToken();
    }
}
