/*
 * Android service that creates a FacebookAuthenticator when it starts and returns that
 * authenticator's binder from onBind.
 */
package com.galvaza.lovelydate.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that exposes the Facebook account authenticator.
 */
public class FacebookAuthenticatorService extends Service {

    private FacebookAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        // Built in onCreate, which the system runs before onBind, so the authenticator is ready
        // when a client binds.
        mAuthenticator = new FacebookAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
