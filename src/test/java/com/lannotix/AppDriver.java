package com.lannotix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.lannotix.service.DownloaderService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.util.List;

/** Plays Android and the JavaScript around the app under Robolectric; shared by the tests and Launcher. */
final class AppDriver {

    static MainActivity startActivity() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The packages of MainApplication's ReactNativeHost: the list that React Native's bridge reads. */
    @SuppressWarnings("unchecked")
    static List<ReactPackage> packages() throws Exception {
        ReactNativeHost host = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost();
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        return (List<ReactPackage>) getPackages.invoke(host);
    }

    /** The IntentModule that those packages hand the JavaScript, on a context resumed on the activity. */
    static IntentModule intentModule(Activity activity) throws Exception {
        ReactApplicationContext context = new ReactApplicationContext(activity.getApplication());
        context.onHostResume(activity);
        return intentModule(context);
    }

    static IntentModule intentModule(ReactApplicationContext context) throws Exception {
        for (ReactPackage reactPackage : packages()) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                if (module instanceof IntentModule) {
                    return (IntentModule) module;
                }
            }
        }
        throw new AssertionError("no package gives IntentModule");
    }

    /**
     * The JavaScript calls updateApp(0) and Android creates the service that it starts; the main looper then runs
     * until a dialog shows or the service stops, for three seconds at most: OkHttp answers on its own threads.
     */
    static DownloaderService checkForUpdate(MainActivity activity) throws Exception {
        intentModule(activity).updateApp(0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        DownloaderService service = Robolectric.buildService(DownloaderService.class, started).create().get();
        for (int i = 0; i < 60 && ShadowAlertDialog.getLatestAlertDialog() == null && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return service;
    }
}
