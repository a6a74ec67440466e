package com.lannotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.lannotix.service.DownloaderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void mainActivityStartsAndTheHostRegistersIntentModule() throws Exception {
        MainActivity activity = AppDriver.startActivity();
        assertTrue(activity.getApplication() instanceof MainApplication);
        assertEquals("IntentModule", AppDriver.intentModule(activity).getName());
    }

    @Test
    public void updateAppStartsDownloaderServiceOnceTheDelayHasPassed() throws Exception {
        MainActivity activity = AppDriver.startActivity();
        AppDriver.intentModule(activity).updateApp(1000);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertNull(app.peekNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent started = app.getNextStartedService();
        assertEquals(DownloaderService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void updateAppStartsNothingWhenTheActivityIsGoneBeforeTheDelay() throws Exception {
        MainActivity activity = AppDriver.startActivity();
        ReactApplicationContext context = new ReactApplicationContext(activity.getApplication());
        context.onHostResume(activity);
        AppDriver.intentModule(context).updateApp(1000);
        context.onHostDestroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void aRotationBroadcastsTheNewConfiguration() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("onConfigurationChanged", broadcast.getAction());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE,
                broadcast.<Configuration>getParcelableExtra("newConfig").orientation);
    }
}
