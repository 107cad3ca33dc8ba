/*
 * Process-wide mutable flags and lists that screens and the BLE layer read and write directly,
 * plus a helper that picks a battery icon. Everything is static, so the values last as long as the
 * process and are shared by every screen.
 */
package common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.jalrarix.monsterble.ezplay2.R;
import com.ti.ble.bluetoothLe.ScanDeviceInfo;
import com.ti.ble.model.BleDeviceBase;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide state shared by the screens and the BLE layer (static fields only).
 */
public class AppState {
    // Screen (set by ActivityLoadingFirst / MonsterMainActivity)
    public static int statusBarHeight;
    public static int screenHeight;
    public static int screenWidth;
    public static boolean initialized;

    // Product model chosen in the model list (0x61 = 97 or 0x60 = 96)
    public static int currentModel;

    // Dashboard (TabMainFragment)
    public static boolean pollPaused;
    public static boolean afterConnectActive;
    public static int viewMode;
    public static boolean groupFlowActive;
    public static boolean ungroupFlow;
    /**
     * The lists are final but mutable and are shared by reference, so callers change their
     * contents in place rather than replacing them.
     */
    public static final List<BleDeviceBase> selectedRxDevices = new ArrayList<>();

    // Group scan / pair (GroupFragment)
    public static boolean startScan;
    public static boolean rescanRequested;
    public static boolean pairViewActive;
    public static boolean scanInProgress;
    public static final List<BleDeviceBase> selectedDevices = new ArrayList<>();
    public static int itemLimit = 10000;
    public static boolean connectFlag;
    public static int groupId;
    public static boolean deviceRefreshPending;
    public static boolean pairRefreshPending;
    public static boolean useDeviceList;

    /** True while the device manager rebuilds its device lists; readers spin on it. */
    public static volatile boolean busy;

    // BLE device manager
    public static int manufacturerId;
    public static final List<ScanDeviceInfo> scanDevices = new ArrayList<>();
    public static int deviceCounter;
    public static int deviceIndex;
    public static boolean devicesChanged;
    public static boolean groupMode;
    public static boolean connectLocked;
    public static boolean ignoreDisconnect;
    public static boolean skipReconnect;

    /**
     * Eleven icons, one per battery level from 0 through 10; the array index equals the level.
     */
    private static final int[] BATTERY_ICONS = {
            R.drawable.battery_0, R.drawable.battery_1, R.drawable.battery_2, R.drawable.battery_3,
            R.drawable.battery_4, R.drawable.battery_5, R.drawable.battery_6, R.drawable.battery_7,
            R.drawable.battery_8, R.drawable.battery_9, R.drawable.battery_10};

    /** Battery icon for a level 0..10 (out-of-range levels are clamped). */
    public static Drawable getBatteryIcon(Context context, int level) {
        // Example: level 12 maps to index 10 and level -1 maps to index 0, so the array is never
        // indexed out of range.
        int index = Math.max(0, Math.min(BATTERY_ICONS.length - 1, level));
        return ContextCompat.getDrawable(context, BATTERY_ICONS[index]);
    }
}
