/*
 * Builds the adapter with the application context, so the service itself is not held. onBind hands
 * out that adapter's binder, which relies on onCreate having run before any bind.
 */
package com.galvaza.lovelydate.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the Facebook sync adapter, built per service instance in onCreate, to the system.
 */
public class FacebookSyncService extends Service {
    private FacebookSyncAdapter mSyncAdapter;

    @Override
    public void onCreate() {
        mSyncAdapter = new FacebookSyncAdapter(getApplicationContext(), true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mSyncAdapter.getSyncAdapterBinder();
    }
}
