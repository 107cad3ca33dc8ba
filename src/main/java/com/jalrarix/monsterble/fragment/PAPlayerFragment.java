/*
 * Drives the player controls and volume of the currently selected BLE device. Taps on the radial
 * menu send fixed two-byte player commands, and the volume buttons and slider send volume writes.
 * While the fragment is visible, GATT data for the selected device is turned into message codes
 * for a main-looper handler. That handler refreshes the slider, or checks the source mode and
 * opens a confirm dialog whose buttons post further codes back to the same handler. Every action
 * looks up the selected device from the shared controller at the moment it runs.
 */
package com.jalrarix.monsterble.fragment;

import app.ble.gatt.GattDataCallback;
import app.holder.ShowEqFragmentEvent;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.jalrarix.monsterble.ezplay2.R;
import com.jalrarix.monsterble.view.RadialMenu;
import com.ti.ble.model.BleDeviceBase;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterBleController;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.MonsterStoredDataStatus;
import com.ti.ble.protocol.MonsterStoredDataStatus.MSDSSourceMode;

import io.apptik.widget.MultiSlider;

import java.lang.ref.WeakReference;

import me.yokeyword.fragmentation.SupportFragment;

import util.HexUtil;
import util.Logger;

import org.greenrobot.eventbus.EventBus;

public class PAPlayerFragment extends SupportFragment {

    /**
     * Each constant holds the pair of bytes that sendPlayerAction passes unchanged to
     * sendTwoByteCommand. Play, stop and sync share one first byte and differ in the second, and
     * previous and next share another first byte.
     */
    private enum PlayerAction {

        play((byte) 16, (byte) 1),
        stop((byte) 16, (byte) 3),
        sync((byte) 16, (byte) 4),
        previous((byte) 32, (byte) 1),
        next((byte) 32, (byte) 2);

        private final byte cmd1;
        private final byte cmd2;

        PlayerAction(byte cmd1, byte cmd2) {
            this.cmd1 = cmd1;
            this.cmd2 = cmd2;
        }

        public byte getCmd1() {
            return cmd1;
        }

        public byte getCmd2() {
            return cmd2;
        }
    }

    /**
     * Runs on the main looper, so the view updates below happen on the UI thread whatever thread
     * posted the message. The weak reference lets the fragment be collected while messages are
     * still queued, and such messages are then dropped.
     */
    private static class MainHandler extends Handler {

        private final WeakReference<PAPlayerFragment> fragmentRef;

        private MainHandler(PAPlayerFragment fragment) {
            super(Looper.getMainLooper());
            fragmentRef = new WeakReference<>(fragment);
        }

        public void handleMessage(Message msg) {
            PAPlayerFragment me = fragmentRef.get();
            if (me == null) {
                return;
            }

            // Codes 101 and 102 come from attrListener, and 300 and 310 come from the confirm
            // dialog buttons. Any other code is ignored.
            switch (msg.what) {
                case 300:
                    me.syncSourceMode();
                    break;
                case 310:
                    EventBus.getDefault().post(new ShowEqFragmentEvent());
                    break;
                case 101:
                    me.handleSourceState();
                    break;
                case 102:
                    me.refreshVolume();
                    break;

            }
        }
    }

    private Context mContext;
    private View mRootView;

    /**
     * A singleton shared with the rest of the app. The selected device is read from it on every
     * call and is never cached here.
     */
    private MonsterBleController monsterController = MonsterBleController.getInstance();

    private MainHandler mainHandler;

    /**
     * Picks the source that syncSourceMode requests: USB when true, SD when false. It starts false
     * and is changed only through setUsbMode.
     */
    private boolean isUsbMode;
    private ImageView mVolumeSub;
    private ImageView mVolumeAdd;
    private MultiSlider mMultiSlider;

    /**
     * Holds the confirm dialog while one exists and is null otherwise, so showConfirmDialog can
     * refuse to stack a second dialog.
     */
    private AlertDialog dialog;

    public boolean getUsbMode() {
        return isUsbMode;
    }

    public void setUsbMode(boolean usbMode) {
        isUsbMode = usbMode;
    }

    @Override
    public void onSupportVisible() {
        // The listener is added here and removed in onSupportInvisible(), so GATT data reaches this
        // fragment only between the two calls. The volume is re-read at once because changes made while
        // unregistered were never seen.
        super.onSupportVisible();
        Logger.log("PAPlayerFragment onSupportVisible");
        monsterController.addGattDataCallback(attrListener);
        refreshVolume();
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        Logger.log("PAPlayerFragment onSupportInvisible");
        // Stops new callbacks from arriving, but messages that attrListener already posted to
        // mainHandler are still handled.
        monsterController.removeGattDataCallback(attrListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // _mActivity comes from SupportFragment and is later used as the context for the click
        // animation and the dialog builder.
        mContext = _mActivity;

        mainHandler = new MainHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout_ attributes from the XML are not applied
        // against the container.
        mRootView = inflater.inflate(R.layout.fragment_pa_player, null);

        RadialMenu radialMenu = (RadialMenu) mRootView.findViewById(R.id.radialMenu);
        // Every item has an empty label, so only its icon tells the items apart; each item just
        // forwards its PlayerAction.
        radialMenu.setCenterCircle(new RadialMenu.Item() {
            @Override
            public String getLabel() {
                return "";
            }

            @Override
            public int getIcon() {
                return R.drawable.ic_pa_player_play;
            }

            @Override
            public void onSelected() {
                sendPlayerAction(PlayerAction.play);
            }

        });
        radialMenu.addItem(new RadialMenu.Item() {
            @Override
            public String getLabel() {
                return "";
            }

            @Override
            public int getIcon() {
                return R.drawable.ic_pa_player_sync;
            }

            @Override
            public void onSelected() {
                sendPlayerAction(PlayerAction.sync);
            }
        });
        radialMenu.addItem(new RadialMenu.Item() {
            @Override
            public String getLabel() {
                return "";
            }

            @Override
            public int getIcon() {
                return R.drawable.ic_pa_player_next;
            }

            @Override
            public void onSelected() {
                sendPlayerAction(PlayerAction.next);
            }
        });
        radialMenu.addItem(new RadialMenu.Item() {
            @Override
            public String getLabel() {
                return "";
            }

            @Override
            public int getIcon() {
                return R.drawable.ic_pa_player_stop;
            }

            @Override
            public void onSelected() {
                sendPlayerAction(PlayerAction.stop);
            }
        });
        radialMenu.addItem(new RadialMenu.Item() {
            @Override
            public String getLabel() {
                return "";
            }

            @Override
            public int getIcon() {
                return R.drawable.ic_pa_player_previous;
            }

            @Override
            public void onSelected() {
                sendPlayerAction(PlayerAction.previous);
            }
        });

        mVolumeSub = (ImageView) mRootView.findViewById(R.id.volumeSub);
        mVolumeSub.setOnClickListener(mOnClickListener);
        mVolumeAdd = (ImageView) mRootView.findViewById(R.id.volumeAdd);
        mVolumeAdd.setOnClickListener(mOnClickListener);
        mMultiSlider = (MultiSlider) mRootView.findViewById(R.id.multiSlider);
        // Volume is sent only when the thumb is released, not on each move, so a drag produces one
        // write with the final value.
        mMultiSlider.setOnTrackingChangeListener(new MultiSlider.OnTrackingChangeListener() {

            @Override
            public void onStartTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int value) {

            }

            // user let thumb go
            @Override
            public void onStopTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int value) {
                Logger.log("pa player pa volume onStopTrackingTouch value = " + value);
                setVolume(value);
            }
        });

        return mRootView;
    }

    /**
     * In USB mode, any source other than the USB player triggers selectUsbSource. Otherwise, any source
     * other than the SD player triggers selectSdSource. A matching source, or no selected device,
     * does nothing.
     */
    private void syncSourceMode() {
        BleDeviceBase device = monsterController.getSelectedDevice();
        if (device == null) {
            return;
        }

        MonsterStoredDataStatus storedDataStatus = device.getStoredDataStatus();
        boolean usbMode = getUsbMode();
        MSDSSourceMode sourceMode = storedDataStatus.getSourceMode();
        if (usbMode) {
            if (sourceMode != MSDSSourceMode.MSDSSouceModeUSBPlayer) {
                monsterController.selectUsbSource(device.getAddress());
            }
        } else {
            if (sourceMode != MSDSSourceMode.MSDSSouceModeSDPlayer) {
                monsterController.selectSdSource(device.getAddress());
            }
        }
    }

    private void sendPlayerAction(PlayerAction action) {
        BleDeviceBase device = monsterController.getSelectedDevice();
        if (device == null) {
            return;
        }

        byte cmd1 = action.getCmd1();
        byte cmd2 = action.getCmd2();
        monsterController.sendTwoByteCommand(device.getAddress(), cmd1, cmd2);
    }

    /**
     * Unlike the other senders, this does not return early when no device is selected and still
     * calls the controller.
     */
    private void setVolume(int value) {
        BleDeviceBase device = monsterController.getSelectedDevice();
        String bleAddress = "";
        if (device != null) {
            bleAddress = device.getAddress();
        }
        // The cast keeps only the low 8 bits: 20 becomes byte 20, while 200 would become -56.
        byte tag = (byte) value;
        monsterController.setVolume(bleAddress, tag);
    }

    /**
     * Shared by both volume buttons and tells them apart by reference. Both buttons also share the
     * same click animation.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Animation clickAnimation = AnimationUtils.loadAnimation(mContext, R.anim.anim_view_click);
            v.startAnimation(clickAnimation);
            // The button is disabled for the length of the click animation and re-enabled when it
            // ends, so taps during the animation are ignored.
            clickAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    v.setEnabled(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    v.setEnabled(false);
                }
            });

            // Example: with progress 10 and max 30, "add" gives 11, which is sent and shown. At
            // 30, "add" changes nothing, so no command goes out.
            int value = mMultiSlider.getProgress();
            boolean changed = false;
            if (v == mVolumeAdd && value < mMultiSlider.getMax()) {
                value++;
                changed = true;
            } else if (v == mVolumeSub && value > mMultiSlider.getMin()) {
                value--;
                changed = true;
            }

            if (changed) {
                setVolume(value);
                // The slider is moved locally without waiting for the device. A later volume
                // notification re-reads the stored value through refreshVolume.
                mMultiSlider.setProgress(value);
            }

        }
    };

    /**
     * Clearing the field lets the next showConfirmDialog build a fresh dialog.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * okMsg and cancelMsg are handler codes, and a value of 0 or less means that button posts
     * nothing. The dialog is not cancelable, so it closes only through its two buttons or
     * dismissDialog.
     */
    private void showConfirmDialog(String content, final int okMsg, final int cancelMsg) {
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.my_dialog);
        if (content != null) {
            builder.setMessage(content);
        }
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Cleared before the code is posted, so a handler step such as handleSourceState
                // can open a new dialog.
                PAPlayerFragment.this.dialog = null;
                if (cancelMsg > 0) {
                    mainHandler.sendEmptyMessage(cancelMsg);
                }
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                PAPlayerFragment.this.dialog = null;
                if (okMsg > 0) {
                    mainHandler.sendEmptyMessage(okMsg);
                }
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    // OK posts the pop event (310), cancel re-syncs the source mode (300)
    private void showPopDialog() {
        showConfirmDialog(getString(R.string.pa_player_do_pop), 310, 300);
    }

    /**
     * Runs on each system_state message. If the source is the USB or SD player, any open prompt is
     * closed; any other mode opens the pop prompt. Repeated messages while the prompt is showing
     * do not stack, because of the isShowing check.
     */
    private void handleSourceState() {
        BleDeviceBase device = monsterController.getSelectedDevice();
        if (device == null) {
            return;
        }
        MonsterStoredDataStatus storedDataStatus = device.getStoredDataStatus();
        MSDSSourceMode sourceMode = storedDataStatus.getSourceMode();
        switch (sourceMode) {
            case MSDSSouceModeUSBPlayer:
            case MSDSSouceModeSDPlayer:
                dismissDialog();
                break;
            default:
                showPopDialog();
                break;
        }
    }

    /**
     * Takes the volume from the device's stored status, not from the callback's value bytes. It
     * also runs on each onSupportVisible to catch changes missed while hidden.
     */
    private void refreshVolume() {
        BleDeviceBase device = monsterController.getSelectedDevice();
        if (device == null) {
            return;
        }

        MonsterStoredDataStatus storedDataStatus = device.getStoredDataStatus();
        int volume = storedDataStatus.getVolume();
        mMultiSlider.setProgress(volume);
    }

    /**
     * Ignores callbacks with a null attr, an empty address, no selected device, or an address
     * other than the selected device's. Only system_state and volume are acted on. No views are
     * touched here: a code is posted so the work runs on the main looper.
     */
    private GattDataCallback attrListener = new GattDataCallback() {

        @Override
        public void onGattData(final String bleAddress, final MonsterGattServiceAttr attr, final byte[] value, final int status, final MonsterDataActionType type) {
            // Logs every callback, including those the checks below then drop.
            Logger.log("bleAddress = " + bleAddress + ", attr = " + attr + ", value = " + HexUtil.toHex(value) + ", type = " + type);
            if (attr == null || TextUtils.isEmpty(bleAddress)) {
                return;
            }

            BleDeviceBase device = monsterController.getSelectedDevice();
            if (device == null) {
                return;
            }

            if (!bleAddress.equals(device.getAddress())) {
                return;
            }

            switch (attr) {
                case system_state:
                    mainHandler.sendEmptyMessage(101);
                    break;
                case volume:
                    mainHandler.sendEmptyMessage(102);
                    break;
            }
        }

    };

}
