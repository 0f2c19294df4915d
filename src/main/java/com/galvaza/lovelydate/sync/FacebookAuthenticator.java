/*
 * Adds no behavior of its own: every authenticator call answers exactly as in
 * LovelyDayAuthenticator.
 */
package com.galvaza.lovelydate.sync;

import android.content.Context;

/**
 * Authenticator of the Facebook accounts, which the app adds itself after a Facebook login; like
 * the LovelyDay one it holds no credentials.
 */
public class FacebookAuthenticator extends LovelyDayAuthenticator {

    public FacebookAuthenticator(Context context) {
        super(context);
    }
}
