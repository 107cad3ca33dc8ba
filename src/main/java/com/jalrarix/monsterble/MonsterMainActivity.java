/*
 * Runs the main screen, hosting the model-list fragment stack and owning the BLE controller's
 * lifetime. onCreate computes screen metrics once per process, starts the controller, registers
 * receivers for adapter state changes and alarm alerts, and asks for location permission. Each
 * resume with location services on cancels the pending idle close, re-checks BLE and registers for
 * EventBus. Each pause unregisters from EventBus and schedules closeController five minutes later.
 * Bluetooth switching off ends the process, and so does a destroy that is not a configuration
 * change, after it stops the controller. updateHandler and the update dialogs turn a version check
 * result into a prompt that leads to the app store.
 */
package com.jalrarix.monsterble;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.jalrarix.monsterble.alarm.provider.Alarm;
import com.jalrarix.monsterble.ezplay2.R;
import com.jalrarix.monsterble.fragment.ModelListSelectFragment;
import com.ti.ble.protocol.MonsterBleController;
import com.ti.ble.protocol.MonsterStoredDataStatus.AlarmControlSource;

import app.compat.PermissionChecker;
import app.holder.FirmwareAction;

import bluetooth.le.BluetoothHelper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

import me.yokeyword.fragmentation.SupportActivity;
import me.yokeyword.fragmentation.anim.DefaultHorizontalAnimator;

import util.HexUtil;
import util.Logger;
import util.PreferenceHelper;
import util.ScreenInfo;

import common.AppState;
import config.ScreenSize;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import helper.AlarmManagerHelper;
import helper.PermissionHelper;
import helper.VersionInfo;

public class MonsterMainActivity extends SupportActivity {

    /**
     * Starts at 0, so the first Back press at the root always shows the toast.
     */
    private long lastBackPressTime = 0l;
    private Context context;
    private BluetoothHelper bluetoothHelper;
    /**
     * Built in onCreate; carries only the idle-close message 500.
     */
    private MainHandler pauseHandler;
    /**
     * Any message ends the process; onDestroy sends one 10 ms after its cleanup.
     */
    private Handler killHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Logger.log("==========> killMySelf");
            killSelf();
        }
    };
    /**
     * Message codes for updateHandler; 110 and 111 both only close the progress dialog.
     */
    private final int updateFailedMessage = 100;
    private final int updateResultMessage = 101;
    private final int dismissProgressMessageA = 110;
    private final int dismissProgressMessageB = 111;

    /**
     * Each dialog field is cleared by its dismiss helper and replaced by its show method.
     */
    AlertDialog versionDialog;
    AlertDialog updateNoticeDialog;
    AlertDialog updateFoundDialog;
    private ProgressDialog progressDialog;

    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // Records "btOff" in preferences, then finishes and exits the process.
                        PreferenceHelper.put(MonsterMainActivity.this.context, "btOff", true);
                        Logger.log("BluetoothAdapter.STATE_OFF");
                        MonsterMainActivity.this.finish();
                        System.exit(0);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        // Turning off only warns; the exit waits for STATE_OFF.
                        Toast.makeText(MonsterMainActivity.this.context, R.string.bt_is_poweroff, Toast.LENGTH_LONG).show();
                        Logger.log("BluetoothAdapter.STATE_TURNING_OFF");
                        break;
                }
            }

        }
    };

    private final BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On alarm
            final String action = intent.getAction();
            Logger.log("mAlarmReceiver action = " + action);

            // The action is null-checked before comparing, unlike the Bluetooth receiver.
            if (action != null && action.equals(AlarmManagerHelper.ACTION_ALARM_ALERT)) {
                // A missing id gives -1; an id with no stored alarm yields null, which is checked
                // next.
                long alarmId = intent.getLongExtra(AlarmManagerHelper.EXTRA_ALARM_ID, -1);
                Alarm alarm = Alarm.getAlarm(context.getContentResolver(), alarmId);
                Logger.log("alarm = " + alarm);
                if (alarm != null) {
                    // All non-digits are stripped, so "Alarm 3" becomes "3". An empty result
                    // throws, and the catch below logs it.
                    String alarmNumberString = alarm.label.replaceAll("\\D", "");
                    try {
                        Logger.log("alarmNumberString = " + alarmNumberString);

                        AlarmControlSource source = AlarmControlSource.AlarmControlSourceBuzzer1;
                        // Buzzer2 is chosen only when the alert's string form contains the decimal
                        // resource id of alarm_sound_2; any other alert uses Buzzer1.
                        if (alarm.alert.toString().contains(String.valueOf(R.raw.alarm_sound_2))) {
                            source = AlarmControlSource.AlarmControlSourceBuzzer2;
                        }

                        // Every digit in the label is joined, so "Room 2 Alarm 5" gives "25" and
                        // sends 25.
                        int number = Integer.parseInt(alarmNumberString);
                        // The target is the stored BLE address, not the device currently on
                        // screen.
                        String address = MonsterBleController.getInstance().loadBleAddress(getAppContext());
                        MonsterBleController.getInstance().sendAlarmControl(address, number, source);

                    } catch (Exception e) {
                        Logger.log(Log.getStackTraceString(e));
                    }
                }
            }
        }
    };

    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Closes the progress dialog and reports that the check failed.
                case updateFailedMessage:
                    dismissProgress();
                    Toast.makeText(getAppContext(), R.string.update_failed_check, Toast.LENGTH_LONG).show();
                    break;

                case updateResultMessage:
                    dismissProgress();

                    // The progress dialog is already closed; an obj of any other type just ends
                    // handling.
                    if (!(msg.obj instanceof VersionInfo)) {
                        break;
                    }
                    VersionInfo remoteVersionInfo = (VersionInfo) msg.obj;
                    VersionInfo versionInfo = getLocalVersionInfo();
                    // A null local version counts as not newer. Example: remote code 12 against
                    // local 11 shows the found dialog; 11 against 11 shows the up-to-date toast.
                    boolean isNewApp = versionInfo != null && remoteVersionInfo.getVersionCode() > versionInfo.getVersionCode();
                    if (isNewApp) {
                        String updateAppTitle = getAppContext().getString(R.string.update_new_app_title);
                        String updateAppContent = getAppContext().getString(R.string.update_new_app_found, remoteVersionInfo.getVersionName());
                        showUpdateFoundDialog(updateAppTitle, updateAppContent);
                    } else {
                        Toast.makeText(getAppContext(), R.string.update_app_latest, Toast.LENGTH_LONG).show();
                    }

                    break;

                case dismissProgressMessageA:
                case dismissProgressMessageB:
                    dismissProgress();
                    break;
            }
        }
    };

    /**
     * 打开 应用商店
     */
    private void openAppStore() {
        // The app's own package name is what HexUtil.openMarket receives.
        String pkgName = getAppContext().getPackageName();
        HexUtil.openMarket(getAppContext(), pkgName);
    }

    /**
     * 当蓝牙不支持时，显示弹出框
     */
    private void showBluetoothNotSupportedDialog() {
        // Cancel and OK both end the process, as on the other screens.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.ble_not_supported);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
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

    /**
     * 清理 弹出框
     */
    private void dismissUpdateFoundDialog() {
        // The field is cleared, so a second call does nothing.
        if (updateFoundDialog != null) {
            updateFoundDialog.dismiss();
            updateFoundDialog = null;
        }
    }

    /**
     * 清理
     */
    private void dismissUpdateNoticeDialog() {
        if (updateNoticeDialog != null) {
            updateNoticeDialog.dismiss();
            updateNoticeDialog = null;
        }
    }

    /**
     * 进度框结束
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * 清除当前框
     */
    private void dismissVersionDialog() {
        if (versionDialog != null) {
            versionDialog.dismiss();
            versionDialog = null;
        }
    }

    /**
     * 获取它的版本信息
     */
    private VersionInfo getLocalVersionInfo() {
        // Any exception gives null, which updateHandler treats as "no newer version".
        try {
            String pkgName = getAppContext().getPackageName();
            String appVer = getAppContext().getPackageManager().getPackageInfo(pkgName, 0).versionName;
            int versionCode = getAppContext().getPackageManager().getPackageInfo(pkgName, 0).versionCode;
            return new VersionInfo(appVer, versionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取上下文
     */
    private Context getAppContext() {
        // Returns the activity itself, assigned in onCreate, so it is null before onCreate runs.
        return context;
    }

    /**
     * 获取 app版本信息
     */
    private String getVersionName() {
        // Gives "" when the package is not found; the string goes into the version dialog.
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 定位功能是否打开
     */
    public static final boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        boolean networkProvider = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gpsProvider = locationManager
                .isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);

        // Either the network or the GPS provider being on counts as location enabled.
        if (networkProvider || gpsProvider) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 执行关闭 此应用 的方法
     */
    private void killSelf() {
        // Ends the app's own process at once.
        Process.killProcess(Process.myPid());
    }

    /**
     * 创建 蓝牙状态改变过滤器
     */
    private IntentFilter createBluetoothStateFilter() {
        // Only adapter state changes are received.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return filter;
    }

    /**
     * 初始化状态栏高度
     */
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
        AppState.statusBarHeight = statusBarHeight;

        AppState.screenHeight = ScreenSize.height;
        AppState.screenWidth = ScreenSize.width;
    }

    /**
     * 请求定位权限
     */
    private void requestLocationPermissions() {
        // Coarse and fine location go out in one request with request code 0, since Android
        // handles one request at a time. Coarse comes first, so its result is the one checked.
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Nothing is requested when both permissions are already held.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }

    }

    /**
     * 如果没有开定位权限的话，就进入相应的权限管理，打开定位权限
     */
    private void openLocationSettings() {
        // Request code 2 is dropped in onActivityResult; the next onResume checks location again.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(intent, 2);
    }

    /**
     * 显示更新发现的对话框
     */
    private void showUpdateFoundDialog(String title, String content) {
        // The earlier found dialog is dismissed first, so only one is tracked.
        dismissUpdateFoundDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(content);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setCancelable(true);

        // Cancel only dismisses; the field keeps the dismissed dialog until the next show replaces
        // it.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK leads to the notice dialog, whose own OK opens the app store.
                dialog.dismiss();

                /*
                    Notice 升级里的注意事项对话框
                 */
                showUpdateNoticeDialog(R.string.update_note, R.string.update_note_content);
            }
        });

        updateFoundDialog = builder.create();
        updateFoundDialog.show();
    }

    /**
     * 显示升级注意事项就提醒消息，点击后 会 去 应用市场
     */
    private void showUpdateNoticeDialog(int titleId, int messageId) {
        dismissUpdateNoticeDialog();

        // getAppContext returns this activity, so the dialog gets an activity window.
        AlertDialog.Builder builder = new AlertDialog.Builder(getAppContext());
        builder.setTitle(titleId);
        builder.setMessage(messageId);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setCancelable(true);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // goto play market
                openAppStore();
            }
        });

        updateNoticeDialog = builder.create();
        updateNoticeDialog.show();
    }

    /**
     * 显示 应用 基本信息，版本信息
     */
    private void showVersionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.my_dialog);
        builder.setTitle(context.getResources().getString(R.string.app_name));
        // Message is the current-version label, ": ", the version name, a newline, then the
        // latest-version label.
        builder.setMessage(context.getResources().getString(R.string.update_appversion_current) + ": " + getVersionName() + "\n" + context.getResources().getString(R.string.update_appversion_latest));
        builder.setCancelable(true);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Also clears the field, so the next FirmwareAction event builds a fresh dialog.
                dismissVersionDialog();
            }
        });

        versionDialog = builder.create();
        versionDialog.show();
    }

    @Override
    public void onBackPressedSupport() {
        // With more than one back-stack entry a fragment is popped; at the root, a second press
        // within 2000 ms exits, and a slower press resets the timer and toasts again.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            pop();
        } else {
            if (System.currentTimeMillis() - lastBackPressTime < 2000L) {
                finish();
                System.exit(0);
            } else {
                lastBackPressTime = System.currentTimeMillis();
                Toast.makeText(this, R.string.quit_one_more_keyback, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The location settings result is consumed without calling super; other codes reach super
        // and so the fragments.
        if (requestCode == 2) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.monster_activity_main);
        this.context = this;
        pauseHandler = new MainHandler(this);
        // Setting the flag makes ActivityLoadingFirst and later creations skip the metric lookup.
        if (!AppState.initialized) {
            initStatusBarHeight();
            AppState.initialized = true;
        }
        // The BLE stack starts once, before the first screen that scans; onDestroy stops it.
        MonsterBleController.getInstance().initController(getApplicationContext());
        // On recreation the restored fragment stack is kept, so the root is loaded only on a fresh
        // start.
        if (savedInstanceState == null) {
            loadRootFragment(R.id.fl_container, new ModelListSelectFragment());
        }
        setFragmentAnimator(new DefaultHorizontalAnimator());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        bluetoothHelper = new BluetoothHelper(this);
        int sdkInt = Build.VERSION.SDK_INT;
        final IntentFilter filter = createBluetoothStateFilter();
        // On API 26 and later the NOT_EXPORTED flag keeps both receivers from taking broadcasts
        // sent by other apps.
        if (sdkInt >= Build.VERSION_CODES.O) {
            registerReceiver(bluetoothStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(bluetoothStateReceiver, filter);
        }

        IntentFilter alarmIntentFilter = new IntentFilter();
        alarmIntentFilter.addAction(AlarmManagerHelper.ACTION_ALARM_ALERT);
        if (sdkInt >= Build.VERSION_CODES.O) {
            registerReceiver(alarmReceiver, alarmIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(alarmReceiver, alarmIntentFilter);
        }

        Logger.log("app version is " + HexUtil.getVersionName(this));

        // Asked last in onCreate; the answer arrives in onRequestPermissionsResult.
        requestLocationPermissions();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.log("onDestroy hehhhhhhhh...");
        // The controller is stopped and the receivers are unregistered before killHandler ends the
        // process 10 ms later. An activity destroyed to be recreated (a configuration change) keeps
        // both: its new instance registers the receivers again.
        boolean leaving = !isChangingConfigurations();
        if (leaving) {
            MonsterBleController.getInstance().stopController();
        }
        // Both receivers are registered in every onCreate, so every destroy unregisters them.
        unregisterReceiver(bluetoothStateReceiver);
        unregisterReceiver(alarmReceiver);

        if (leaving) {
            killHandler.sendEmptyMessageDelayed(1, 10);
        }
    }

    /**
     * Delivered on the main thread, and only between onResume's registration and onPause's
     * unregistration.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHandleEventGetVersion(FirmwareAction action) {
        showVersionDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.log("onPause");
        // Events posted while paused are not delivered here.
        EventBus.getDefault().unregister(this);
        // 5 * 60 * 1000 = 300000 ms; each pause queues one message, and removeMessages(500) in
        // onResume drops them all.
        pauseHandler.sendEmptyMessageDelayed(500, 5 * 60 * 1000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are forwarded to the PermissionHelper singleton before the check below.
        final PermissionHelper helper = PermissionHelper.getInstance(getApplicationContext());
        helper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 请求被中断时结果数组为空
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log("onResume");
        // With location off, the rest is skipped, including cancelling the idle close and
        // registering for EventBus.
        if (!isLocationEnabled(this)) {
            openLocationSettings();
        } else {
            // Cancels the close queued by onPause, so a return within five minutes keeps the
            // controller open.
            pauseHandler.removeMessages(500);

            boolean bluetoothEnabled = bluetoothHelper.isEnabled();
            if (!bluetoothHelper.hasBleFeature()) {
                showBluetoothNotSupportedDialog();
                // Returns before EventBus registration; the dialog ends the process anyway.
                return;
            } else if (!bluetoothEnabled) {
                bluetoothHelper.requestEnable(this);
            }
            // EventBus throws on a second registration, so it is guarded.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        }
    }

    /**
     * Static with a weak reference, so the pending five-minute message does not keep a destroyed
     * activity in memory; it runs on the main looper.
     */
    private final static class MainHandler extends Handler {

        private final WeakReference<MonsterMainActivity> activityRef;

        private MainHandler(MonsterMainActivity activity) {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MonsterMainActivity activity = activityRef.get();
            // When the activity has been collected, the message is dropped and the controller is
            // not closed.
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                // Only code 500 acts: it closes the BLE controller after five idle minutes.
                case 500:
                    MonsterBleController.getInstance().closeController();
                    break;
            }
        }
    }
}
