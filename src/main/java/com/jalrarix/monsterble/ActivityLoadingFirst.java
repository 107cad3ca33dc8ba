/*
 * Gates app start on Bluetooth readiness and then routes to the next screen. On API 31 and up,
 * onCreate asks for the three Bluetooth runtime permissions, and checkBluetoothState does nothing
 * until they are held. checkBluetoothState is called from onResume and after a grant. When BLE is
 * present and switched on, mainHandler runs a two-step chain: after 5000 ms it swaps the warning
 * layout for the boot page, and 1000 ms later it opens the first-use screen or the main screen,
 * chosen by the "isFirstEnterGroup" preference. A device without BLE ends the process through a
 * dialog, and any non-OK activity result ends it in onActivityResult.
 */
package com.jalrarix.monsterble;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.jalrarix.monsterble.ezplay2.R;
import com.ti.ble.protocol.MonsterBleController;

import java.lang.reflect.Field;

import bluetooth.le.BluetoothHelper;

import common.AppState;
import config.ScreenSize;

import util.Logger;
import util.PreferenceHelper;
import util.ScreenInfo;

/**
 * 程序第一次启动 界面
 */
public class ActivityLoadingFirst extends AppCompatActivity {

    /**
     * Hidden or shown only by the showBootPageMessage step of mainHandler.
     */
    private LinearLayout bootPageLayout;
    private LinearLayout warningLayout;
    private Context activityContext;
    private BluetoothHelper bluetoothHelper;
    /**
     * With warningDelayMs, the next screen opens about 5000 + 1000 = 6000 ms after a check that
     * passes.
     */
    private final int delayMs = 1000;
    private final int navigateMessage = 20;
    private final int warningDelayMs = 5000;
    private final int showBootPageMessage = 237;
    /**
     * Built in onCreate; any message it receives ends the process.
     */
    private Handler killHandler;
    private String[] requiredPermissions;
    /**
     * Set in onCreate and onRequestPermissionsResult; while false, checkBluetoothState returns at
     * once.
     */
    private boolean permissionsGranted = false;
    /**
     * Makes sure the BluetoothHelper is built only once, on the first check that gets past the
     * permission gate.
     */
    private boolean firstCheck = true;

    /**
     * Runs on every resume and after a permission grant, so the outcome of an enable request is
     * seen on the next resume, which checks again and can then start the chain.
     */
    private void checkBluetoothState() {
        if (!permissionsGranted) {
            return;
        }
        if (firstCheck) {
            firstCheck = false;
            bluetoothHelper = new BluetoothHelper(this);
        }
        // Read before the feature check, but only used once BLE support is confirmed.
        boolean bluetoothEnabled = bluetoothHelper.isEnabled();
        if (!bluetoothHelper.hasBleFeature()) {
            showBluetoothNotSupportedDialog();
        } else if (!bluetoothEnabled) {
            bluetoothHelper.requestEnable(this);
        } else {
            // Starts the chain: the warning is swapped for the boot page, and then the next screen
            // opens. A chain queued by an earlier check is dropped first, so the next screen opens once.
            mainHandler.removeCallbacksAndMessages(null);
            mainHandler.sendEmptyMessageDelayed(showBootPageMessage, warningDelayMs);
        }
    }

    /**
     * 显示蓝牙不支持对话框
     */
    private void showBluetoothNotSupportedDialog() {
        // activityContext is assigned in onCreate, so this dialog relies on onCreate having run.
        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        builder.setMessage(R.string.ble_not_supported);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        // Cancelling and pressing OK both end the process, so the app cannot go on without BLE.
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                killSelf();
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                killSelf();
            }
        });
        builder.create().show();
    }

    private void killSelf() {
        Process.killProcess(Process.myPid());
    }

    private void initStatusBarHeight() {
        // 获得屏幕分辨率
        int[] size = ScreenInfo.getScreenSize(this);
        ScreenSize.width = size[0];
        ScreenSize.height = size[1];


        // Fallback of 38 px, kept when the reflective lookup below throws.
        int statusBarHeight = 38;
        try {
            // Reads the status_bar_height field of a platform internal resource class to get a
            // resource id, then converts that id to a pixel size.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Shared through AppState for other screens; AppState.initialized is not set here, so the
        // main screen computes these values again.
        AppState.statusBarHeight = statusBarHeight;

        AppState.screenHeight = ScreenSize.height;
        AppState.screenWidth = ScreenSize.width;
    }

    /**
     * The no-argument Handler binds to the looper of the constructing thread, which is the main
     * thread for an activity, so handleMessage may touch views.
     */
    private Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case navigateMessage:
                    Class<?> next = MonsterMainActivity.class;
                    // Defaults to true when nothing is stored, so a fresh install goes to the
                    // first-use screen until that screen stores false.
                    Boolean isFirstUse = (Boolean) PreferenceHelper.get(activityContext, "isFirstEnterGroup", true);
                    if (isFirstUse) {
                        next = MonsterFirstUseActivity.class;
                    }

                    Intent intent = new Intent(activityContext, next);
                    startActivity(intent);
                    // Finished so Back from the next screen does not return here; the transition
                    // is set after the start and the finish.
                    ActivityLoadingFirst.this.finish();
                    ActivityLoadingFirst.this.overridePendingTransition(R.anim.next_in, R.anim.next_out);
                    break;
                case showBootPageMessage:
                    warningLayout.setVisibility(View.GONE);
                    bootPageLayout.setVisibility(View.VISIBLE);
                    // Second link of the chain: navigation follows 1000 ms after the boot page
                    // appears.
                    mainHandler.sendEmptyMessageDelayed(navigateMessage, delayMs);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, whatever the request code, ends the app.
        if (resultCode != RESULT_OK) {
            ActivityLoadingFirst.this.finish();
            System.exit(0);
            killHandler.sendEmptyMessageDelayed(1, 10);
            MonsterBleController.getInstance().stopController();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activityContext = this;
        setContentView(R.layout.activity_loading_first_layout);

        bootPageLayout = (LinearLayout) findViewById(R.id.bootstartpage_llt);
        warningLayout = (LinearLayout) findViewById(R.id.warnning_llt);

        killHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Logger.log("==========> killMySelf");
                killSelf();
            }
        };

        // Screen metrics are computed only while AppState.initialized is false.
        if (!AppState.initialized) {
            initStatusBarHeight();
        }

        // API 31 (S) and later need the Bluetooth runtime permissions; on older versions the gate
        // is open at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requiredPermissions = new String[] {
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_ADVERTISE
            };
            // All three must already be held to skip the request.
            boolean allGranted = checkSelfPermission(requiredPermissions[0]) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(requiredPermissions[1]) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(requiredPermissions[2]) == PackageManager.PERMISSION_GRANTED;
            if (!allGranted) {
                permissionsGranted = false;
                // Request code 1259 is the one matched in onRequestPermissionsResult.
                requestPermissions(requiredPermissions, 1259);
            } else {
                permissionsGranted = true;
            }
        } else {
            permissionsGranted = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a chain still waiting, so a screen left with Back opens nothing afterwards.
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Needs code 1259 and all three grants; an interrupted request delivers empty arrays and
        // falls to the else branch, so no chain starts.
        if (requestCode == 1259 && permissions != null && grantResults != null && grantResults.length >= 3 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                grantResults[2] == PackageManager.PERMISSION_GRANTED) {
            permissionsGranted = true;
            checkBluetoothState();
        } else {
            permissionsGranted = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume re-runs the check, including returns from the permission and enable prompts.
        checkBluetoothState();
    }
}
