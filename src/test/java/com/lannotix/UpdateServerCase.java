package com.lannotix;

import android.app.AlertDialog;
import android.support.v4.content.LocalBroadcastManager;

import com.lannotix.service.DownloaderService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.lang.reflect.Field;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The app with a MockWebServer as its update server, reached through the JVM's proxy setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class UpdateServerCase {

    final MockWebServer server = new MockWebServer();
    MainActivity activity;
    DownloaderService service;

    @Before
    public void pointTheUpdateCheckAtTheServer() throws IOException {
        server.start();
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void stopTheServer() throws Exception {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
        // each run is a process of its own on a device: LocalBroadcastManager's singleton and its receivers end with it
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static MockResponse update(String url, String newVer, int force) {
        return new MockResponse().setBody("{\"data\":{\"url\":\"" + url + "\",\"newVer\":\"" + newVer
                + "\",\"tips\":\"修复了一些问题\",\"force\":" + force + "}}");
    }

    /** The app starts and checks for an update, answered by the responses. */
    void checkForUpdate(MockResponse... responses) throws Exception {
        for (MockResponse response : responses) {
            server.enqueue(response);
        }
        activity = AppDriver.startActivity();
        service = AppDriver.checkForUpdate(activity);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }
}
