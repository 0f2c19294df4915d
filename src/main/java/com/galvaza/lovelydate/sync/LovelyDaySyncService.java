/*
 * Builds the LovelyDay adapter from the application context rather than the service. onBind
 * returns that adapter's binder, so onCreate has to run before the system binds.
 */
package com.galvaza.lovelydate.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the LovelyDay sync adapter, built per service instance in onCreate, to the system.
 */
public class LovelyDaySyncService extends Service {
    private LovelyDaySyncAdapter mSyncAdapter;

    @Override
    public void onCreate() {
        mSyncAdapter = new LovelyDaySyncAdapter(getApplicationContext(), true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mSyncAdapter.getSyncAdapterBinder();
    }
}
