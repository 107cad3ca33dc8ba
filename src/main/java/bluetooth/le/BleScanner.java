/*
 * Starts and stops a Bluetooth LE scan through the adapter held by a BluetoothHelper, and reports
 * results to one ScanCallback. A scanning flag keeps repeated enable or disable calls from
 * restarting or stopping the scan again. A Handler on the constructing thread's looper ends timed
 * scans.
 */
package bluetooth.le;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import util.Logger;

public class BleScanner {
    private final Handler handler;
    private final ScanCallback callback;
    /**
     * Set true only once startScan is actually called, and cleared by the timeout or by a disable
     * call.
     */
    private boolean scanning;
    private final BluetoothHelper helper;

    public BleScanner(ScanCallback scanCallback, BluetoothHelper bluetoothHelper) {
        // Binds to the looper of the thread that builds the scanner, so the timeout runnable runs
        // on that thread.
        handler = new Handler();
        callback = scanCallback;
        helper = bluetoothHelper;
    }

    private List<ScanFilter> buildFilters() {
        List<ScanFilter> scanFilters = new ArrayList<>();
        // A builder with no criteria set yields a filter that matches every advertisement, so all
        // nearby devices are reported.
        ScanFilter scanFilter = new ScanFilter.Builder().build();
        scanFilters.add(scanFilter);
        return scanFilters;
    }

    private ScanSettings buildSettings() {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        // Low latency scanning reports devices fastest at the cost of more power.
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        return builder.build();
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * duration is in milliseconds: 5000 stops the scan five seconds after it starts, and zero or
     * less leaves it running until it is disabled.
     */
    public void setScanEnabled(final int duration, final boolean enable) {
        if (enable) {
            if (!scanning) {
                Logger.log("BluetoothLeScanner ==> ~ Starting Scan");
                if (duration > 0) {
                    // Stop the scan automatically once the duration has elapsed
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Logger.log("BluetoothLeScanner ==> ~ Stopping Scan (timeout), duration = " + duration);
                            scanning = false;
                            // Each scanner lookup is null-checked because the adapter or its LE
                            // scanner may be unavailable, for example while Bluetooth is off.
                            if (helper != null && helper.getAdapter() != null && helper.getAdapter().getBluetoothLeScanner() != null) {
                                helper.getAdapter().getBluetoothLeScanner().stopScan(callback);
                            }
                        }
                    }, duration);
                }
                if (helper != null && helper.getAdapter() != null && helper.getAdapter().getBluetoothLeScanner() != null) {
                    scanning = true;
                    helper.getAdapter().getBluetoothLeScanner().startScan(buildFilters(), buildSettings(), callback);
                }
            }
        } else {
            if (scanning) {
                Logger.log("BluetoothLeScanner==> ~ Stopping Scan");
                if (helper != null && helper.getAdapter() != null && helper.getAdapter().getBluetoothLeScanner() != null) {
                    scanning = false;
                    // Drops the pending timeout so it cannot fire later and stop a scan started
                    // afterwards.
                    handler.removeCallbacksAndMessages(null);
                    helper.getAdapter().getBluetoothLeScanner().stopScan(callback);
                }
            }
        }
    }
}
