/*
 * Stand-in for android-browser-helper's DelegationService: the service a browser binds to delegate a
 * Trusted Web Activity's notifications, on androidx.browser's TrustedWebActivityService, with a
 * token store for the verified browser's token.
 */
package com.google.androidbrowserhelper.trusted;

import androidx.browser.trusted.Token;
import androidx.browser.trusted.TokenStore;
import androidx.browser.trusted.TrustedWebActivityService;

public class DelegationService extends TrustedWebActivityService {
    private Token mToken;

    @Override
    public TokenStore getTokenStore() {
        return new TokenStore() {
            @Override
            public void store(Token token) {
                // The token is held in a field of this service only, whereas
                // android-browser-helper keeps it in SharedPreferences.
                mToken = token;
            }

            @Override
            public Token load() {
                return mToken;
            }
        };
    }
}
