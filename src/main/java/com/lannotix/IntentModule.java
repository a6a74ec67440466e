/*
 * Exposes a React Native module named IntentModule so that JavaScript can start DownloaderService
 * after a delay, or broadcast the local cancel action that the service listens for.
 */
package com.lannotix;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.lannotix.service.DownloaderService;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import javax.annotation.Nonnull;

public class IntentModule extends ReactContextBaseJavaModule {

    public IntentModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    @Nonnull
    public String getName() {
        return "IntentModule";
    }

    @ReactMethod
    public void updateApp(int delayed) {
        // The Handler binds to the calling thread's Looper, and delayed is in milliseconds. The
        // current activity is looked up only when the delay ends, and if none is attached, nothing
        // starts.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity activity = getCurrentActivity();
                if (activity != null) {
                    activity.startService(new Intent(getReactApplicationContext(), DownloaderService.class));
                }
            }
        },delayed);
    }

    @ReactMethod
    public void exitUpdate() {
        // DownloaderService stops itself on this action only while no download is running.
        LocalBroadcastManager.getInstance(getReactApplicationContext()).sendBroadcast(new Intent("com.bc.edu.download_cancel"));
    }



}
