/*
 * Runs a background update check that downloads a newer APK through the system DownloadManager and
 * hands it to the package installer. onCreate registers a global receiver for download completion
 * and a local receiver for download and cancel actions from MainActivity, then posts the current
 * version code to the update endpoint with up to three attempts. A usable answer is relayed to
 * MainActivity as an update broadcast. Progress, failure and install steps report back through
 * further local broadcasts. isDownloading blocks parallel downloads and decides whether a cancel
 * stops the service, and onDestroy undoes both registrations and the progress polling.
 */
package com.lannotix.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lannotix.util.APKUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloaderService extends Service {

    /**
     * Assigned only in downloadAPK; checkStatus, getDownloadPercent and getDownloadPath all query
     * through it.
     */
    private DownloadManager manager;
    /**
     * Drives the progress polling loop; onDestroy clears all of its pending callbacks.
     */
    private Handler handler;
    private BroadcastReceiver downloadManagerReceiver;
    private BroadcastReceiver downloadReceiver;
    /**
     * Set when a download is enqueued and cleared by any download-complete broadcast. While true,
     * further download requests only toast and cancel requests are ignored.
     */
    private boolean isDownloading;

    public void downloadAPK(String url) {
        // Only one download at a time; a second request while one runs shows a toast and returns.
        if (!isDownloading) {
            isDownloading = true;
            Toast.makeText(this, "开始下载", Toast.LENGTH_SHORT).show();
            // The APK always goes to app.apk in the app-specific external Downloads directory. Any
            // old file is deleted so the new download lands at the exact path that installApk and
            // hasSameSigner read.
            File file = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app.apk");
            if (file.exists()) {
                file.delete();
            }
            Log.e("", "downloadAPK: " + file.getAbsolutePath());
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle("百川超级案例");
            // Keeps the system notification visible during the download and after it completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalFilesDir(getApplicationContext(), Environment.DIRECTORY_DOWNLOADS, "app.apk");
            request.setMimeType("application/vnd.android.package-archive");
            manager = (DownloadManager) getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
            final long downloadId = manager.enqueue(request);
            handler = new Handler();
            // The first poll runs after 500 ms, then the runnable reposts itself every 200 ms.
            // Nothing in the loop stops it, so it runs until onDestroy removes the handler's
            // callbacks.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int percent = getDownloadPercent(downloadId);
                    Log.e("TAG", "run: " + downloadId + "    " + percent);
                    Intent intent = new Intent("com.bc.edu.update_progress");
                    intent.putExtra("progress", percent);
                    LocalBroadcastManager.getInstance(DownloaderService.this.getApplicationContext()).sendBroadcast(intent);
                    handler.postDelayed(this, 200);
                }
            }, 500);
        } else {
            Toast.makeText(this, "正在下载中,请到通知栏查看", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(downloadManagerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The flag is cleared before the ID is examined; a missing ID extra becomes -1,
                // which checkStatus queries like any other.
                isDownloading = false;
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    long downloadApkId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    checkStatus(downloadApkId);
                }
            }
        }, intentFilter);

        IntentFilter downloadFilter = new IntentFilter();
        downloadFilter.addAction("com.bc.edu.download");
        downloadFilter.addAction("com.bc.edu.download_cancel");
        // Local receiver for requests from MainActivity; the url extra is read only for the
        // download action.
        LocalBroadcastManager.getInstance(DownloaderService.this).registerReceiver(downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.bc.edu.download".equals(action)) {
                    checkAndDownload(intent.getStringExtra("url"));
                } else if ("com.bc.edu.download_cancel".equals(action)) {
                    // A cancel during a running download is ignored, so the service survives to
                    // install the finished APK.
                    if (!isDownloading) {
                        stopSelf();
                    }
                }
            }
        }, downloadFilter);
        // The update check starts as soon as the service is created, on attempt 0.
        getApi(0);
    }


    /**
     * Looks up the final state of the given download. A failure broadcasts update_failure so the
     * dialog offers a retry, success hands off to installApk, paused shows a toast, and pending or
     * running do nothing. The cursor is closed whenever it is non-null.
     */
    private void checkStatus(long id) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);
        Cursor c = manager.query(query);
        if (c != null && c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                    Toast.makeText(getApplicationContext(), "下载暂停,请到通知栏查看",Toast.LENGTH_LONG).show();
                    break;
                case DownloadManager.STATUS_FAILED:
                    Intent failureIntent = new Intent("com.bc.edu.update_failure");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(failureIntent);
                    break;
                case DownloadManager.STATUS_PENDING:
                    break;
                case DownloadManager.STATUS_RUNNING:
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    installApk(id);
                    break;
            }
        }
        if (c != null) {
            c.close();
        }
    }


    /**
     * num counts attempts: calls with 0, 1 and 2 send a request, and a network failure on the
     * third leads to num 3, which stops the service. The callbacks run on OkHttp's own threads,
     * and each retry enqueues a new call.
     */
    private void getApi(final int num) {
        if(num >=3){
            stopSelf();
            return;
        }
        FormBody body = new FormBody.Builder()
                .add("banben", APKUtils.getVersionCode(DownloaderService.this) + "")
                .build();
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
        Request.Builder builder = new Request.Builder()
                .url("http://update.example/app.asmx/CaseAndroidGengXin")
                .post(body);
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                getApi(num+1);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String s = response.body().string();
                    Log.e("s", "onResponse: " + s);
                    // The body must be JSON with a data object holding url, newVer, tips and
                    // force. A missing key or non-JSON text throws JSONException, which stops the
                    // service.
                    JSONObject jsonObject = new JSONObject(s).getJSONObject("data");
                    String url = jsonObject.getString("url");
                    String newVer = jsonObject.getString("newVer");
                    String tips = jsonObject.getString("tips");
                    int force = jsonObject.getInt("force");
                    // newVer is only tested for being non-empty. An empty url or newVer means no
                    // update, and the service stops.
                    if(!TextUtils.isEmpty(url) && !TextUtils.isEmpty(newVer)){
                        Intent intent = new Intent("com.bc.edu.update");
                        intent.putExtra("tips",tips);
                        intent.putExtra("url",url);
                        intent.putExtra("force",force);
                        Log.e("", "onResponse: "+ tips);
                        // If MainActivity is not resumed, nothing receives this and the service
                        // keeps running with no dialog shown.
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    } else {
                        stopSelf();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    stopSelf();
                }
            }
        });
    }

    /**
     * Repeats MainActivity's checks on the service side before any enqueue: install-unknown-apps
     * consent on API 26+, then the system downloads provider's enabled state. Only when both pass
     * does downloadAPK run.
     */
    public void checkAndDownload(String url) {
        boolean installAllowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            installAllowed = getPackageManager().canRequestPackageInstalls();
            if (!installAllowed) {
                Uri uri = Uri.parse("package:" + getPackageName());
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                Toast.makeText(this, "请开启安装未知来源应用的权限", Toast.LENGTH_LONG).show();
                // stopSelf only requests the stop and does not end this method; the user needs a
                // new update offer to try again.
                stopSelf();
                return;
            }
        }
        int enabled = getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
        if (enabled == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER || enabled == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || enabled == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
            Toast.makeText(this, "系统下载管理器被禁止，需手动打开", Toast.LENGTH_SHORT).show();
            // The service stops here whichever branch follows, so a disabled download manager ends
            // this run without downloading.
            stopSelf();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                    return;
                } else {
                    // MainActivity answers this action with tipManager.
                    Intent intent = new Intent("com.bc.edu.packge.tip");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }
            } else {
                Intent intent = new Intent("com.bc.edu.packge.tip");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
        } else {
            downloadAPK(url);
        }
    }


    /**
     * 计算下载进度
     */
    private int getDownloadPercent(long downloadId) {
        // The percentage is bytes so far times 100 divided by the total size, in integer math. For
        // example, 3,000,000 of 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25. With no
        // matching row the result is 0.
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor c = manager.query(query);
        if (c != null && c.moveToFirst()) {
            int idx = c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            long total = c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            long progress = c.getLong(idx);
            c.close();
            return (int) (progress * 100 / total);
        }
        if (c != null) {
            c.close();
        }
        return 0;
    }


    /**
     * 安装app
     */
    public void installApk(long id) {
        // Checks the downloaded file before installing. A wrong package name or signer is reported
        // like a failed download, so the dialog offers a retry.
        File apk = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app.apk");
        if (!hasSameSigner(apk)) {
            Intent failureIntent = new Intent("com.bc.edu.update_failure");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(failureIntent);
            return;
        }
        Uri uri = getDownloadPath(id);
        Intent i = new Intent();
        // NEW_TASK is required because the installer activity is started from a service context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setAction(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 the data is a FileProvider content URI, so the installer needs a read
            // grant for it.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        //startActivity()里面的uri就是从上面获取到的保存文件的uri
        i.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(i);
        // The service's work ends once the installer is launched.
        stopSelf();
    }

    /**
     * 判断下载的安装包与本应用是否为同一包名且签名一致
     */
    private boolean hasSameSigner(File apk) {
        // Accepts the archive only if it parses, has signatures and declares this app's package
        // name. Signatures are compared as sets against the installed app's, so order does not
        // matter and duplicates collapse.
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 根据版本返回下载的path
     */

    public Uri getDownloadPath(long id) {
        Uri uri;
        // Below API 23 the URI comes from DownloadManager for this ID, API 23 and 24 use a plain
        // file URI, and API 24 and above use a FileProvider URI whose authority must match the
        // provider this app declares.
        File file = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app.apk");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            uri = manager.getUriForDownloadedFile(id);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(file);
        } else {
            uri = FileProvider.getUriForFile(getApplicationContext(), "com.lannotix.updateFileProvider", file);
        }
        return uri;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Used only as a started service; binding is not supported.
        return null;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes onCreate's global registration and stops the progress loop before the local
        // receiver is removed.
        unregisterReceiver(downloadManagerReceiver);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        LocalBroadcastManager.getInstance(DownloaderService.this).unregisterReceiver(downloadReceiver);
    }
}
