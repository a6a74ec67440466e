package com.lannotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

public class UpdateCheckTest extends UpdateServerCase {

    @Test
    public void aNewerVersionShowsTheUpdateDialogWithCancel() throws Exception {
        checkForUpdate(update("http://update.example/app.apk", "1.1", 0));
        RecordedRequest request = server.takeRequest();
        assertEquals("POST http://update.example/app.asmx/CaseAndroidGengXin HTTP/1.1", request.getRequestLine());
        assertEquals("banben=1", request.getBody().readUtf8());
        assertEquals("发现新版本", shadowOf(dialog()).getTitle());
        assertEquals("修复了一些问题", shadowOf(dialog()).getMessage());
        assertEquals("更新", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertTrue(dialog().getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
        assertEquals("取消", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText());
    }

    @Test
    public void aCurrentAppShowsNoDialog() throws Exception {
        checkForUpdate(update("", "", 0));
        assertEquals(1, server.getRequestCount());
        assertNull(dialog());
    }

    @Test
    public void anUnreachableServerIsTriedThreeTimesThenTheServiceStops() throws Exception {
        MockResponse drop = new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START);
        checkForUpdate(drop, drop, drop, drop);
        assertEquals(3, server.getRequestCount());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
