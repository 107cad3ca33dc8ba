/*
 * Hosts the first-use fragment flow and leaves it for the main screen when a ContinueEvent arrives
 * on EventBus. The root fragment is loaded only on a fresh start. Every resume re-checks BLE
 * support and asks for Bluetooth to be enabled if it is off. startMainActivity clears the
 * first-use preference that ActivityLoadingFirst reads, so later launches go straight to the main
 * screen.
 */
package com.jalrarix.monsterble;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;
import android.widget.Toast;

import com.jalrarix.monsterble.ezplay2.R;
import com.jalrarix.monsterble.fragment.FirstUseTryingFragment;

import app.holder.ContinueEvent;

import bluetooth.le.BluetoothHelper;

import me.yokeyword.fragmentation.SupportActivity;
import me.yokeyword.fragmentation.anim.DefaultHorizontalAnimator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import util.Logger;
import util.PreferenceHelper;

/**
 * 首次使用的起始界面
 */
public class MonsterFirstUseActivity extends SupportActivity {
    /**
     * Starts at 0, so the first Back press at the root always shows the toast.
     */
    private long lastBackPressMillis = 0l;
    private Context context;
    /**
     * Built in onCreate and used on every resume.
     */
    private BluetoothHelper bluetoothHelper;

    /**
     * 显示蓝牙不支持对话框
     */
    private void showBluetoothNotSupportedDialog() {
        // Same fatal dialog as on the loading screen: cancel or OK ends the process.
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

    private void killSelf() {
        Process.killProcess(Process.myPid());
    }

    /**
     * 当回退 栈 退空时，再按下 回退键， 字段的时间 在设定的时间内 按 两次，则 退出
     */
    @Override
    public void onBackPressedSupport() {
        // With more than one back-stack entry a fragment is popped; at the root a second press
        // within 2000 ms exits. Example: press at t=0 shows the toast and press at t=1500 exits; a
        // press at t=2500 instead resets the timer and toasts again.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            pop();
        } else {
            if (System.currentTimeMillis() - lastBackPressMillis < 2000L) {
                finish();
                System.exit(0);
            } else {
                lastBackPressMillis = System.currentTimeMillis();
                Toast.makeText(this, R.string.quit_one_more_keyback, android.widget.Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-OK result, whatever the request code, ends the app.
        if (resultCode != RESULT_OK) {
            MonsterFirstUseActivity.this.finish();
            System.exit(0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.monster_activity_main);
        this.context = this;
        // On recreation the fragment manager restores the existing fragments, so the root is
        // loaded only on a fresh start.
        if (savedInstanceState == null) {
            // 程序起点: its "Yes" opens FirstUseContinueFragment.
            loadRootFragment(R.id.fl_container, new FirstUseTryingFragment());
        }
        setFragmentAnimator(new DefaultHorizontalAnimator());
        // Keeps the display on while this activity's window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        bluetoothHelper = new BluetoothHelper(this);

        // EventBus throws if an already registered subscriber registers again, so registration is
        // guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this); // register EventBus
        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.log("onDestroy hehhhhhhhh...");
        // Pairs with the registration in onCreate.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checked on every resume, so a return from the enable prompt with Bluetooth still off
        // asks again.
        boolean bluetoothEnabled = bluetoothHelper.isEnabled();
        if (!bluetoothHelper.hasBleFeature()) {
            showBluetoothNotSupportedDialog();
        } else if (!bluetoothEnabled) {
            bluetoothHelper.requestEnable(this);
        }
    }

    /**
     * No thread mode is given, so this runs on the thread that posts the ContinueEvent.
     */
    @Subscribe
    public void startMainActivity(ContinueEvent continueEvent) {
        // With false stored, ActivityLoadingFirst opens the main screen on later launches.
        PreferenceHelper.put(context, "isFirstEnterGroup", false); // 不在是首次进入
        Logger.log("startMainActivity");

        Intent intent = new Intent(context, MonsterMainActivity.class);
        startActivity(intent);
        // Finished so Back from the main screen does not return to first use.
        this.finish();
        this.overridePendingTransition(R.anim.next_in, R.anim.next_out);

    }

}
