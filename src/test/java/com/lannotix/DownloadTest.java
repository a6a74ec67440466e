package com.lannotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

public class DownloadTest extends UpdateServerCase {

    private static final String APK = "http://update.example/app.apk";
    private static final String DOWNLOADS = "com.android.providers.downloads";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager packages = shadowOf(app.getPackageManager());
    private final ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));

    /** The device: its download manager is installed, and installs from this app are allowed. */
    @Before
    public void device() {
        PackageInfo provider = new PackageInfo();
        provider.packageName = DOWNLOADS;
        provider.applicationInfo = new ApplicationInfo();
        provider.applicationInfo.packageName = DOWNLOADS;
        packages.installPackage(provider);
        packages.setCanRequestPackageInstalls(true);
        packages.getInternalMutablePackageInfo("com.lannotix").signatures = new Signature[] {new Signature("0a0b")};
    }

    private File apk() {
        return new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app.apk");
    }

    private void tap(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void downloadEnds(long id, int status, String packageName, String signer) {
        shadowOf(downloads.getRequest(id)).setStatus(status);
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.signatures = new Signature[] {new Signature(signer)};
        packages.setPackageArchiveInfo(apk().getAbsolutePath(), archive);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void updateWithoutInstallPermissionOpensItsSettingAndDownloadsNothing() throws Exception {
        packages.setCanRequestPackageInstalls(false);
        checkForUpdate(update(APK, "1.1", 0));
        tap(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.lannotix", settings.getDataString());
        assertEquals("请开启安装未知来源应用的权限", ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void aForcedUpdateDownloadsWithProgressAndOnlyOnce() throws Exception {
        checkForUpdate(update(APK, "1.1", 1));
        tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals("正在下载...", shadowOf(dialog()).getTitle());
        assertFalse(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isShown());
        assertFalse(dialog().getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
        assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(APK, request.getUri().toString());
        assertEquals(Uri.fromFile(apk()), request.getDestination());
        assertEquals("application/vnd.android.package-archive", request.getMimeType());

        request.setTotalSize(200);
        request.setBytesSoFar(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ProgressBar bar = dialog().findViewById(R.id.progressBar);
        assertTrue(bar.isShown());
        assertEquals(50, bar.getProgress());

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.bc.edu.download").putExtra("url", APK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("正在下载中,请到通知栏查看", ShadowToast.getTextOfLatestToast());
        assertEquals(1, downloads.getRequestCount());
    }

    @Test
    public void aDownloadSignedLikeTheAppIsInstalledThroughTheFileProvider() throws Exception {
        checkForUpdate(update(APK, "1.1", 0));
        tap(AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog().isShowing());
        downloadEnds(0, DownloadManager.STATUS_SUCCESSFUL, "com.lannotix", "0a0b");
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.lannotix.updateFileProvider/download/app.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void android6InstallsThePrivateCopyEvenWithAnApkOfTheSameNameInTheSharedDownloads() throws Exception {
        checkForUpdate(update(APK, "1.1", 0));
        tap(AlertDialog.BUTTON_POSITIVE);
        File shared = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        shared.mkdirs();
        assertTrue(new File(shared, "app.apk").createNewFile());
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        downloadEnds(0, DownloadManager.STATUS_SUCCESSFUL, "com.lannotix", "0a0b");
        assertEquals(Uri.fromFile(apk()), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void anotherSignerAnotherPackageOrAFailedDownloadOffersRetry() throws Exception {
        checkForUpdate(update(APK, "1.1", 1));
        tap(AlertDialog.BUTTON_POSITIVE);
        downloadEnds(0, DownloadManager.STATUS_SUCCESSFUL, "com.lannotix", "0c0d");
        assertEquals("下载失败", shadowOf(dialog()).getTitle());
        assertTrue(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isShown());
        assertEquals("重试", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
        tap(AlertDialog.BUTTON_POSITIVE);
        downloadEnds(1, DownloadManager.STATUS_SUCCESSFUL, "com.other", "0a0b");
        assertTrue(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isShown());
        tap(AlertDialog.BUTTON_POSITIVE);
        downloadEnds(2, DownloadManager.STATUS_FAILED, "com.lannotix", "0a0b");
        assertTrue(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isShown());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void cancelLeavesTheUpdate() throws Exception {
        checkForUpdate(update(APK, "1.1", 0));
        tap(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog().isShowing());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void backInAForcedDialogFinishesTheActivity() throws Exception {
        checkForUpdate(update(APK, "1.1", 1));
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void exitUpdateStopsTheServiceUnlessADownloadIsUnderWay() throws Exception {
        checkForUpdate(update(APK, "1.1", 0));
        IntentModule module = AppDriver.intentModule(activity);
        tap(AlertDialog.BUTTON_POSITIVE);
        module.exitUpdate();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(service).isStoppedBySelf());
        downloadEnds(0, DownloadManager.STATUS_PAUSED, "com.lannotix", "0a0b");
        assertEquals("下载暂停,请到通知栏查看", ShadowToast.getTextOfLatestToast());
        module.exitUpdate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aDisabledDownloadManagerAsksForTheOverlayThenTipsToEnableIt() throws Exception {
        app.getPackageManager().setApplicationEnabledSetting(DOWNLOADS, PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        checkForUpdate(update(APK, "1.1", 0));
        ShadowSettings.setCanDrawOverlays(false);
        tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals("系统下载管理器被禁止，需手动打开", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());

        ShadowSettings.setCanDrawOverlays(true);
        tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals("温馨提示", shadowOf(dialog()).getTitle());
        tap(AlertDialog.BUTTON_POSITIVE);
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.lannotix", details.getDataString());
        assertEquals(0, downloads.getRequestCount());
    }
}
