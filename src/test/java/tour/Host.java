/*
 * prepare readies the Robolectric application for the app's Bluetooth code and returns it. It
 * grants the Bluetooth and location permissions, declares BLE support, enables the default adapter
 * and registers a binder for BluetoothLeService and for MeshService. bind creates each service
 * through Robolectric, asks onBind for its binder and registers it, so a later bindService with an
 * intent for that class receives it. adapter looks the adapter up through BluetoothManager on
 * every call.
 */
package tour;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.ti.ble.bluetoothLe.BluetoothLeService;
import com.ti.ble.mesh.MeshService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: the phone as the app finds it under Robolectric — permissions granted, BLE present, Bluetooth on,
 * and the app's two bound services answering bindService as Android would.
 */
public final class Host {
    /**
     * Holds static helpers only and is never instantiated.
     */
    private Host() {
    }

    public static Application prepare() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setEnabled(true);
        bind(app, BluetoothLeService.class);
        bind(app, MeshService.class);
        return app;
    }

    public static BluetoothAdapter adapter() {
        Context app = RuntimeEnvironment.getApplication();
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private static void bind(Application app, Class<? extends Service> type) {
        Intent intent = new Intent(app, type);
        // create() runs onCreate before onBind is asked for the binder.
        Service service = Robolectric.buildService(type, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service.onBind(intent));
    }
}
