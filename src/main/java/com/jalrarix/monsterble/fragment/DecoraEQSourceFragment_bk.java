/*
 * Shows six EQ preset buttons and keeps the one matching the selected device's stored bass value
 * highlighted. A tap sends the button's numeric tag as the bass byte of an EQ write. GATT reports
 * of `eq_set` and connection results for the selected device post a message to a main-looper
 * handler, which re-highlights the buttons. The callbacks are registered while the fragment is
 * visible and removed when it is hidden, and each time it becomes visible it asks the controller
 * to read the EQ settings. `onCreate` must run before `onSupportVisible`, because the callbacks
 * post to `eqHandler`.
 */
package com.jalrarix.monsterble.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import app.ble.gatt.GattDataCallback;
import app.ble.gatt.ResultCallback;

import com.jalrarix.monsterble.ezplay2.R;
import com.ti.ble.model.BleDeviceBase;
import com.ti.ble.protocol.MonsterBleController;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.MonsterStoredDataStatus;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import me.yokeyword.fragmentation.SupportFragment;

import util.HexUtil;
import util.Logger;

public class DecoraEQSourceFragment_bk extends SupportFragment {

    /**
     * Both message codes lead to the same button refresh in `EqHandler`; only the source of the
     * trigger differs.
     */
    private static final int MSG_UPDATE_EQ_UI = 100;
    private static final int MSG_DEVICE_CONNECTED = 104;

    /**
     * Bound to the main looper, so `refreshEqSelection` always touches the views on the UI thread,
     * whatever thread posted the message. The weak reference lets a queued message outlive the
     * fragment; once the fragment is collected, its messages are dropped.
     */
    private static final class EqHandler extends Handler {
        private final WeakReference<DecoraEQSourceFragment_bk> fragmentRef;

        private EqHandler(DecoraEQSourceFragment_bk fragment) {
            super(Looper.getMainLooper());
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            DecoraEQSourceFragment_bk fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            // Any other `what` value falls through the switch and is ignored.
            switch (msg.what) {
                case MSG_DEVICE_CONNECTED:
                case MSG_UPDATE_EQ_UI:
                    fragment.refreshEqSelection();
                    break;
            }
        }
    }

    private Context context;
    private View rootView;
    private EqHandler eqHandler;
    /**
     * Shared controller instance, also used by the other fragments to reach the selected device.
     */
    private MonsterBleController protocolManager = MonsterBleController.getInstance();
    private Button eqButton1;
    private Button eqButton2;
    private Button eqButton3;
    private Button eqButton4;
    private Button eqButton5;
    private Button eqButton6;
    // 存放 EQ 按钮的映射，便于根据设备返回的 bass 值高亮对应按钮
    private Map<Integer, Button> buttonsById = new HashMap<>();

    /**
     * Writes an EQ setting whose first band is `bassValue` and whose next five bands are zero,
     * carrying over the device's current `preset` byte as the last argument so the preset is not
     * reset. With no selected device, the address is empty and the preset byte is 0. Example: a
     * tap on the button tagged "3" sends bass byte 3.
     */
    private void applyEqPreset(int bassValue) {
        BleDeviceBase device = protocolManager.getSelectedDevice();
        String address = "";
        byte ampMode = 0;
        if (device != null) {
            address = device.getAddress();
            ampMode = device.getStoredDataStatus().getEqSettings().preset;
        }
        protocolManager.sendEqSettings(address, (byte) bassValue,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, ampMode);
    }

    /**
     * Clears every button, then selects the one whose map key equals the stored bass value. If no
     * key matches, all buttons stay cleared. With no selected device, the current selection is
     * left as it is.
     */
    private void refreshEqSelection() {
        BleDeviceBase device = protocolManager.getSelectedDevice();
        if (device == null) {
            return;
        }
        MonsterStoredDataStatus.EqSettings response =
                device.getStoredDataStatus().getEqSettings();

        // 清除所有按钮的选中状态
        for (Button button : buttonsById.values()) {
            button.setSelected(false);
        }

        // 设备返回的 bass 值内部为无符号字节，这里按无符号解析并与按钮预设对比
        int deviceBassValue = (int) response.bass & 0xFF;
        // Keys are only 1 to 6. A stored byte of 0xFE becomes 254, for example, which finds no
        // button, so nothing is selected.
        Button activeButton = buttonsById.get(deviceBassValue);
        if (activeButton != null) {
            activeButton.setSelected(true);
        }
    }

    /**
     * Shared by all six EQ buttons. The view is disabled from animation start to animation end, so
     * repeated taps during the click animation are not delivered.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Animation clickAnim = AnimationUtils.loadAnimation(context,
                    R.anim.anim_view_click);
            view.startAnimation(clickAnim);
            clickAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setEnabled(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationStart(Animation animation) {
                    view.setEnabled(false);
                }

            });
            // Only the six EQ buttons act. The preset value comes from the view tag set in the
            // layout, not from the button's position.
            if (view ==eqButton1||view ==eqButton2||view ==
                    eqButton3||view ==eqButton4||view ==
                    eqButton5||view ==eqButton6){
                Object tag = view.getTag();
                Logger.debug("tag = "+tag);
                if(tag instanceof String) {
                    String tagStr = (String) tag;
                    // Tags that are not digit strings, or are not Strings at all, send nothing.
                    if (TextUtils.isDigitsOnly(tagStr)){
                        int value = Integer.decode(tagStr);
                        applyEqPreset(value);
                    }
                }
            }
        }
    };
    /**
     * Drops reports with no attribute, no address, no selected device, or an address other than
     * the selected device's. An `eq_set` report for the selected device triggers a re-highlight
     * through the handler.
     */
    private GattDataCallback deviceCallback = new GattDataCallback() {
        @Override
        public void onGattData(final String bleAddress, final MonsterGattServiceAttr attr, byte[] value, int tag, MonsterDataActionType actionType) {
            Logger.debug("bleAddress = " + bleAddress+", attr = "+attr+", value = "+ HexUtil.toHex
                    (value)+", type = "+actionType);
            if (attr == null || TextUtils.isEmpty(bleAddress)) {
                return;
            }
            BleDeviceBase bleDeviceBase = protocolManager.getSelectedDevice();
            if(bleDeviceBase ==null)return;
            if(!bleAddress.equals(bleDeviceBase.getAddress()))return;
                    if (attr == MonsterGattServiceAttr.eq_set) {
                        eqHandler.sendEmptyMessage(MSG_UPDATE_EQ_UI);

                }
        }
    };
    /**
     * Posts the refresh for any result about the selected device; the `connected` flag itself is
     * not checked.
     */
    private ResultCallback connectionCallback = new ResultCallback() {
        @Override
        public void onResult(String bleAddress, boolean connected, int tag) {
            Logger.debug("tbezplay onChanged address = " + bleAddress + ", connected =" + connected);
            if (TextUtils.isEmpty(bleAddress)) {
                return;
            }
            BleDeviceBase bleDeviceBase = protocolManager.getSelectedDevice();
            if(bleDeviceBase !=null&&bleAddress.equals(bleDeviceBase.getAddress())){
                eqHandler.sendEmptyMessage(MSG_DEVICE_CONNECTED);
            }
        }

    };
    @Override
    public void onSupportVisible() {
        // Listeners are added on every visible call and removed in onSupportInvisible(), so each
        // add has a matching remove.
        super.onSupportVisible();
        Logger.debug("EQSourceFragment onSupportVisible");
        protocolManager.addResultListener(connectionCallback);
        protocolManager.addGattDataCallback(deviceCallback);
        // The read is requested even with no selected device, using an empty address.
        BleDeviceBase bleDeviceBase = protocolManager.getSelectedDevice();
        String address = "";
        if(bleDeviceBase !=null) address = bleDeviceBase.getAddress();
        protocolManager.readEqSettings(address);
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        Logger.debug("EQSourceFragment onSupportInvisible");
        protocolManager.removeResultListener(connectionCallback);
        protocolManager.removeGattDataCallback(deviceCallback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = _mActivity;
        // The handler is created here, before onSupportVisible() registers the callbacks that post to it.
        eqHandler = new EqHandler(this);

        Logger.debug("Decora EQ Source Fragment  onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_decora_eq_source, null);
        eqButton1 = (Button) rootView.findViewById(R.id.btnEQ1);
        eqButton2 = (Button) rootView.findViewById(R.id.btnEQ2);
        eqButton3 = (Button) rootView.findViewById(R.id.btnEQ3);
        eqButton4 = (Button) rootView.findViewById(R.id.btnEQ4);
        eqButton5 = (Button) rootView.findViewById(R.id.btnEQ5);
        eqButton6 = (Button) rootView.findViewById(R.id.btnEQ6);
        // The keys are the bass values that light each button in `refreshEqSelection`.
        buttonsById.put(1, eqButton1);
        buttonsById.put(2, eqButton2);
        buttonsById.put(3, eqButton3);
        buttonsById.put(4, eqButton4);
        buttonsById.put(5, eqButton5);
        buttonsById.put(6, eqButton6);
        eqButton1.setOnClickListener(tabClickListener);
        eqButton2.setOnClickListener(tabClickListener);
        eqButton3.setOnClickListener(tabClickListener);
        eqButton4.setOnClickListener(tabClickListener);
        eqButton5.setOnClickListener(tabClickListener);
        eqButton6.setOnClickListener(tabClickListener);
        return rootView;
    }
}
