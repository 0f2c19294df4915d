/*
 * Runs once per process, after the framework's own setup in super.onCreate, and initializes the
 * image cache, assets manager and Volley controller with the application context, in that order.
 */
package com.galvaza.lovelydate;

import android.app.Application;

import com.galvaza.lovelydate.controller.AssetsManager;
import com.galvaza.lovelydate.controller.VolleyController;
import com.galvaza.lovelydate.utils.ImageCache;

/**
 * Sets up the process-wide caches and managers before any screen, alarm or sync runs.
 */
public class LovelyDateApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ImageCache.init(this);
        AssetsManager.init(this);
        VolleyController.init(this);
    }
}
