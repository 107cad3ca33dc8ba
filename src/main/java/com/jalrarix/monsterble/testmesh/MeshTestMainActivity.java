/*
 * Hosts the mesh test screens and ends the whole process whenever the app should stop. onCreate
 * starts the BLE controller, loads the main fragment and registers a Bluetooth state receiver.
 * onResume checks that Bluetooth is supported and asks for it to be enabled. The process ends
 * after a second root back press within the time limit, a non-OK activity result, Bluetooth
 * switching off, or any answer to the not-supported dialog. onDestroy stops the controller before
 * a delayed kill.
 */
package com.jalrarix.monsterble.testmesh;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import bluetooth.le.BluetoothHelper;

import com.jalrarix.monsterble.ezplay2.R;
import com.ti.ble.protocol.MonsterBleController;

import me.yokeyword.fragmentation.SupportActivity;
import me.yokeyword.fragmentation.anim.DefaultHorizontalAnimator;

import util.Logger;
import util.PreferenceHelper;

public class MeshTestMainActivity extends SupportActivity {
    private BluetoothHelper         bleChecker;
    private Context		            context;
    /**
     * Time of the last root back press in ms; because it starts at 0, the first press always shows
     * the toast.
     */
    private long                    lastBackPressTime = 0;

    /**
     * The process is killed whatever message arrives; onDestroy is the only sender, through a
     * message delayed by 10 ms.
     */
    private Handler exitHandler =
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    Logger.log("==========> killMySelf");
                    killProcess();
                }
            };

    @Override
    public void onBackPressedSupport() {
        // With more than one back-stack entry, pop() is called. At the root, two presses within 2000
        // ms are needed to exit.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            pop();
        } else {
            // Example: a press at time t stores t. A second press at t + 1500 exits, while one at
            // t + 2500 shows the toast again and restarts the window from that moment.
            if(System.currentTimeMillis() - lastBackPressTime < 2000) {
                finish();
                // finish() alone would leave the process running; System.exit(0) ends it right
                // after.
                System.exit(0);
            } else {
                lastBackPressTime = System.currentTimeMillis();

                Toast.makeText(
                        this,
                        R.string.quit_one_more_keyback, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked, so any result other than RESULT_OK, from any request, closes
        // the app.
        if (resultCode != RESULT_OK) {
            finish();
            System.exit(0);
        }
    }

    private final BroadcastReceiver bluetoothStateReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();

                    if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                        int status =
                                intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                        switch (status) {
                            case BluetoothAdapter.STATE_TURNING_OFF:
                                Toast.makeText(
                                        MeshTestMainActivity.this.context,
                                        R.string.bt_is_poweroff, Toast.LENGTH_LONG).show();
                                Logger.log("BluetoothAdapter.STATE_TURNING_OFF");
                                break;
                            case BluetoothAdapter.STATE_OFF:
                                // The btOff flag is written before finish() and System.exit(0), so
                                // it is stored before the process ends.
                                PreferenceHelper.put(MeshTestMainActivity.this.context, "btOff", Boolean.TRUE);	// 记录蓝牙关闭
                                finish();
                                System.exit(0);
                                break;
                            default:
                                break;
                        }
                    }
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.monster_activity_main);
        this.context = this;
        // The controller is started with the application context before the root fragment is
        // loaded, ahead of the child fragments, which ask it for its mesh manager when their views
        // are created.
        MonsterBleController.getInstance().initController(getApplicationContext());
        // After recreation the fragment manager restores the fragments itself, so loading the root
        // again would add a second copy.
        if(savedInstanceState == null) {
            loadRootFragment(R.id.fl_container, new MeshTestMainFragment());
        }

        setFragmentAnimator(new DefaultHorizontalAnimator());
        // Keeps the screen on for as long as this window is showing.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.bleChecker = new BluetoothHelper(this);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.registerReceiver(bluetoothStateReceiver, buildBluetoothFilter(), RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(bluetoothStateReceiver, buildBluetoothFilter());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log("onDestroy hehhhhhhhh...");

        final MonsterBleController ble = MonsterBleController.getInstance();
        // The controller is stopped and the receiver unregistered before the kill is queued; the
        // 10 ms delay lets onDestroy return first.
        ble.stopController();

        this.unregisterReceiver(bluetoothStateReceiver);
        exitHandler.sendEmptyMessageDelayed(1, 10);

    }

    private void showBleNotSupportedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setMessage(R.string.ble_not_supported);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(true);
        // Cancelling the dialog and pressing OK both kill the process, so the app cannot continue
        // without BLE support.
        builder.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        killProcess();
                    }
                });
        builder.setPositiveButton(
                R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        killProcess();
                    }
                });

        builder.create().show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // enabled is read before the support check but is used only once Bluetooth is known to be
        // supported.
        boolean enabled = this.bleChecker.isEnabled();  // 当前是否打开蓝牙

        if (!this.bleChecker.isSupported()) {             // 手机是否支持蓝牙
            showBleNotSupportedDialog();
            return;
        }

        if (!enabled) {
            this.bleChecker.requestEnable(this);
        }
    }

    private void killProcess() {
        // Kills this app's own process by its pid; no further lifecycle callbacks run.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private IntentFilter buildBluetoothFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return filter;
    }
}
