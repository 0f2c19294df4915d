/*
 * Service that creates a LovelyDayAuthenticator once on creation and returns that authenticator's
 * binder to every client that binds to it.
 */
package com.galvaza.lovelydate.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class LovelyDayAuthenticatorService extends Service {
    private LovelyDayAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        mAuthenticator = new LovelyDayAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
