/*
 * Gives grouping tasks a context for dialogs, a result listener, the shared BLE controller
 * singleton and a busy flag. Its helpers keep at most one progress dialog and one alert open at a
 * time. Subclasses receive the header and the other devices through setDevices, run start, and
 * report the resulting group id through OnResultListener.
 */
package app.ble.group;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.jalrarix.monsterble.ezplay2.R;
import com.ti.ble.model.BleDeviceBase;
import com.ti.ble.protocol.MonsterBleController;

import java.util.List;

/**
 * Base class for tasks that establish a shareable group.
 */
public abstract class GroupTaskController {
    private final Context context;
    protected OnResultListener listener;
    /**
     * Every task uses the same controller instance, so tasks running together act on the same
     * connection and scan state.
     */
    protected MonsterBleController bleManager = MonsterBleController.getInstance();
    private boolean busy = false;

    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;

    public GroupTaskController(Context context) {
        this.context = context;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public abstract void dismiss();

    /**
     * @param headerDevice header device.
     * @param devices      others except header device.
     */
    public abstract GroupTaskController setDevices(BleDeviceBase headerDevice, List<BleDeviceBase> devices);

    /**
     * Callbacks for completion of the background work performed in the background.
     */
    public interface OnResultListener {
        /**
         * GroupConfigController passes the id it wrote to the devices.
         */
        void onResult(int groupId);
    }

    public GroupTaskController setListener(OnResultListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Called to start doing background work.
     */
    public abstract void start();

    protected void dismissDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    protected void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Closes any earlier alert first, so the field holds the one on screen; the OK button closes
     * it and clears the field through dismissDialog.
     */
    protected void showAlert(int messageId) {
        dismissDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.my_dialog); // 指定主题
        builder.setMessage(messageId);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int id) {
                dismissDialog();
            }
        });
        alertDialog = builder.create();

        alertDialog.show();
    }

    protected void showGroupingProgress() {
        showProgressDialog(R.string.gb_dialog_title, R.string.gb_grouping);
    }

    /**
     * Replaces any open progress dialog with one the user cannot cancel, so only dismissProgress
     * closes it.
     */
    protected void showProgressDialog(int titleId, int messageId) {
        dismissProgress();

        String message = context.getString(messageId);
        progressDialog = ProgressDialog.show(context, "", message, false, false);
    }

}
