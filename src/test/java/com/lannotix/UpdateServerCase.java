package com.lannotix;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.lannotix.service.DownloaderService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;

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
    public void stopTheServer() throws IOException {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    static MockResponse update(String url, String newVer, int force) {
        return new MockResponse().setBody("{\"data\":{\"url\":\"" + url + "\",\"newVer\":\"" + newVer
                + "\",\"tips\":\"修复了一些问题\",\"force\":" + force + "}}");
    }

    /** The app starts, the JavaScript calls updateApp(0), and the service runs until the dialog shows or it stops. */
    void checkForUpdate(MockResponse... responses) throws Exception {
        for (MockResponse response : responses) {
            server.enqueue(response);
        }
        activity = AppDriver.startActivity();
        AppDriver.intentModule(activity).updateApp(0);
        shadowOf(Looper.getMainLooper()).idle();
        service = AppDriver.createStartedService();
        AppDriver.runUntil(() -> dialog() != null || shadowOf(service).isStoppedBySelf());
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }
}
