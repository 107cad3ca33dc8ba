/*
 * Wraps the device's BluetoothAdapter, fetched once from the system BluetoothManager at
 * construction, and reports whether BLE is present, supported and switched on. It can also ask the
 * user to turn Bluetooth on.
 */
package bluetooth.le;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public final class BluetoothHelper {
    private final Context context;
    private final BluetoothAdapter adapter;

    public BluetoothHelper(Context context) {
        this.context = context;
        // adapter is null on devices without Bluetooth, which makes isSupported and isEnabled both
        // return false.
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public void requestEnable(Activity activity) {
        if (!hasBleFeature())
            return;
        if (adapter == null || !adapter.isEnabled()) {
            // The user's answer arrives in the activity's onActivityResult under request code
            // 2001.
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 2001);
        }
    }

    public BluetoothAdapter getAdapter() {
        return adapter;
    }

    public boolean hasBleFeature() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isSupported() {
        return adapter != null;
    }

    public boolean isEnabled() {
        if (adapter == null) {
            return false;
        }
        return adapter.isEnabled();
    }
}
