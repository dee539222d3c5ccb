/*
 * Sets up the app process. It installs MultiDex when the base context attaches, then initializes
 * the server client, device registration and image file cache in onCreate. Trim-memory levels are
 * passed on to an optional listener.
 */
package com.caldedex.app;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.caldedex.app.cache.ImageFileCache;
import com.caldedex.app.images.ServerApi;

public class GApplication extends MultiDexApplication {

    private TrimMemoryListener listener;

    private void initLibraries() {

        // These run once per process from onCreate, after attachBaseContext, and each one receives
        // the application as its context.
        ServerApi.initialize(this);
        DeviceRegistrar.getInstance(this).loadDevice();
        ImageFileCache.initialize(this);
    }

    @Override
    protected void attachBaseContext(Context base) {

        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        initLibraries();
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        if(listener != null) {

            listener.onTrim(level);
        }
    }

    public interface TrimMemoryListener {

        void onTrim(int level);
    }
}
