/*
 * Hosts the React component lannoTix and, while resumed, acts as the user-facing side of the
 * update flow driven by DownloaderService. A local receiver turns the service's broadcasts into
 * UI: an update offer builds a dialog, progress values fill its bar, a failure turns it into a
 * retry prompt, and a tip request shows the download-manager hint. Button and back-key presses
 * send download or cancel actions back to the service. The receiver exists only between onResume
 * and onPause, so broadcasts sent while the activity is paused are not seen here.
 */
package com.lannotix;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {

    /**
     * Returns the name of the main component registered from JavaScript.
     * This is used to schedule rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "lannoTix";
    }

    /**
     * A fresh instance is created and registered on each onResume; onPause must unregister that
     * same instance.
     */
    private BroadcastReceiver receiver;

    /**
     * These three fields belong to the most recent update offer. The progress and failure branches
     * act on them, and each new offer overwrites them.
     */
    private AlertDialog alertDialog;
    private ProgressBar progressBar;
    private Button positiveButton;

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bc.edu.update");
        filter.addAction("com.bc.edu.update_progress");
        filter.addAction("com.bc.edu.update_failure");
        filter.addAction("com.bc.edu.packge.tip");

        Log.e("", "onResume: 注册广播");
        LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.bc.edu.update".equals(action)) {
                    String tips = intent.getStringExtra("tips");
                    final String url = intent.getStringExtra("url");
                    // force 0, which is also the default when the extra is missing, means an
                    // optional update with a cancel button that closes the dialog. Any other value
                    // keeps the dialog open and shows download progress inside it.
                    final int force = intent.getIntExtra("force", 0);
                    Log.e("", "onResume: 2222");
                    View view = getLayoutInflater().inflate(R.layout.layout_download_progress, null);
                    progressBar = view.findViewById(R.id.progressBar);
                    // The bar stays hidden until a forced download starts, and the progress branch
                    // only updates it while visible.
                    progressBar.setVisibility(View.GONE);
                    // The positive button gets a null listener here and its real one in onShow,
                    // because a listener set on the button itself stops the dialog from closing on
                    // every click. That lets it stay open when permission is missing or a forced
                    // download runs.
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
                            .setTitle("发现新版本")
                            .setMessage(tips)
                            .setView(view)
                            .setPositiveButton("更新", null);
                    // Neither back nor an outside touch closes it on its own; back is handled by
                    // the key listener below.
                    builder.setCancelable(false);
                    if (force == 0) {
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // DownloaderService only looks at the action and stops itself if
                                // nothing is downloading; the url extra is not read there.
                                Intent serviceIntent = new Intent("com.bc.edu.download_cancel");
                                serviceIntent.putExtra("url", url);
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(serviceIntent);
                                dialog.dismiss();
                            }
                        });
                    }
                    builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Back on an optional offer closes only the dialog, while on a forced
                            // offer it finishes the activity. In both cases the service is told to
                            // cancel and the key is consumed.
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                if (force == 0) {
                                    dialog.dismiss();
                                } else {
                                    finish();
                                }
                                Intent serviceIntent = new Intent("com.bc.edu.download_cancel");
                                serviceIntent.putExtra("url", url);
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(serviceIntent);
                                return true;
                            }
                            return false;
                        }
                    });
                    alertDialog = builder.create();
                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            // The button only exists once the dialog is shown, which is why it is
                            // fetched here rather than after create().
                            positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            positiveButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // When a permission is missing, isPermission has already
                                    // opened a settings screen, so the dialog stays as it is and
                                    // the user can press again after returning.
                                    if (!isPermission()) {
                                        return;
                                    }
                                    if (force == 0) {
                                        alertDialog.dismiss();
                                    } else {
                                        // On a forced update the same dialog turns into a progress
                                        // view, retitled, emptied and with its button hidden,
                                        // instead of closing.
                                        alertDialog.setTitle("正在下载...");
                                        alertDialog.setMessage("");
                                        positiveButton.setVisibility(View.GONE);
                                        progressBar.setVisibility(View.VISIBLE);
                                    }
                                    // The service runs its own permission and download-manager
                                    // checks again before it enqueues anything.
                                    Intent downloadIntent = new Intent("com.bc.edu.download");
                                    downloadIntent.putExtra("url", url);
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(downloadIntent);
                                }
                            });
                        }
                    });
                    alertDialog.show();
                } else if ("com.bc.edu.update_progress".equals(action)) {
                    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                        // Values come from getDownloadPercent in the service, in the range 0 to
                        // 100.
                        progressBar.setProgress(intent.getIntExtra("progress", 0));
                    }
                } else if ("com.bc.edu.update_failure".equals(action)) {
                    // positiveButton is set in onShow, so it is non-null whenever the dialog is
                    // showing. Pressing the re-shown button runs the same click listener again and
                    // sends a new download request.
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.setTitle("下载失败");
                        positiveButton.setText("重试");
                        positiveButton.setVisibility(View.VISIBLE);
                    }
                } else if ("com.bc.edu.packge.tip".equals(action)) {
                    // Sent by the service when the system download manager is disabled and overlay
                    // permission is already granted, or on releases before API 23.
                    tipManager();
                }
            }
        }, filter);
    }

    /**
     * 判断本软件是否拥有安装权限以及系统的下载管理器是否启动
     * Android 8.0 以上需要判断 android.permission.REQUEST_INSTALL_PACKAGES 并申请权限
     */
    private boolean isPermission() {
        // From API 26 the app needs the user's consent to install unknown apps. Without it, this
        // package's settings page opens and the check fails.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            boolean installAllowed = getPackageManager().canRequestPackageInstalls();
            if (!installAllowed) {
                Uri uri = Uri.parse("package:" + getPackageName());
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                Toast.makeText(this, "请开启安装未知来源应用的权限", Toast.LENGTH_LONG).show();
                return false;
            }
        }
        // The state of the system downloads provider package; its default and enabled states pass
        // straight through to true.
        int enabled = getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
        if(enabled == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER || enabled == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || enabled == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED){
            Toast.makeText(this,"系统下载管理器被禁止，需手动打开",Toast.LENGTH_SHORT).show();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                // If the downloader is disabled on API 23 and above without overlay permission,
                // the overlay settings open and the result is false. Otherwise the tip dialog
                // appears but the method still returns true, so the download request is still
                // sent.
                if(!Settings.canDrawOverlays(this)){
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                    return false;
                }else{
                        tipManager();
                }
            }else{
                tipManager();
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors the registration in onResume, so there is at most one receiver registered at a
        // time.
        LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(receiver);
    }

    /**
     * Shows a dialog whose confirm button opens this app's details settings. If that screen cannot
     * be resolved, it falls back to the full application list.
     */
    private void tipManager(){
        AlertDialog.Builder tip = new AlertDialog.Builder(MainActivity.this).setTitle("温馨提示").setMessage("系统下载管理器被禁止，需手动打开").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                } catch (ActivityNotFoundException anf) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Any exception thrown while showing, for example when the activity's window is no longer
        // valid, is ignored and no tip appears.
        try {
            tip.create().show();
        } catch (Exception e) {

        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards the new configuration as a global broadcast, not a local one, with the action
        // onConfigurationChanged; Configuration is Parcelable, so it travels as an extra.
        Intent intent = new Intent("onConfigurationChanged");
        intent.putExtra("newConfig", newConfig);
        this.sendBroadcast(intent);
    }
}
