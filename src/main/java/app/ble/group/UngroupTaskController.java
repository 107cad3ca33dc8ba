/*
 * Gives ungrouping tasks the same setup as the grouping base: a context for dialogs, a listener
 * that receives a group id, the shared BLE controller singleton and a busy flag. Subclasses take
 * the group id and the grouped devices through setGroupId and setDevices, then run start. The
 * helpers show and close one progress dialog and an alert.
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
 * Base class for tasks that establish an ungroup.
 */
public abstract class UngroupTaskController {
    private final Context context;
    protected OnUngroupListener listener;
    protected MonsterBleController bleManager = MonsterBleController.getInstance();
    private boolean busy = false;

    private ProgressDialog progressDialog;
    /**
     * Package-private, so other classes in this package can reach the alert directly.
     */
    AlertDialog alertDialog;

    public UngroupTaskController(Context context) {
        this.context = context;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * Callbacks for completion of the background work performed in the background.
     */
    public interface OnUngroupListener {
        void onResult(int groupId);
    }

    public abstract UngroupTaskController setGroupId(int groupId);

    public UngroupTaskController setListener(OnUngroupListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Called to start doing background work.
     */
    public abstract void start();

    public abstract void dismiss();

    /**
     * @param devices devices that have been grouped.
     */
    public abstract UngroupTaskController setDevices(List<BleDeviceBase> devices);

    protected void dismissAlert() {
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
     * The new dialog is stored in alertDialog and has no icon; its OK button closes it and clears
     * the field through dismissAlert.
     */
    protected void showAlert(int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.my_dialog); // 指定主题
        builder.setMessage(messageId);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int id) {
                dismissAlert();
            }
        });
        alertDialog = builder.create();

        alertDialog.show();
    }

    protected void showUngroupingProgress() {
        showProgressDialog(R.string.ub_dialog_title, R.string.ub_ungrouping);
    }

    /**
     * Closes any open progress dialog before showing one the user cannot cancel, so only
     * dismissProgress removes it.
     */
    protected void showProgressDialog(int titleId, int messageId) {
        dismissProgress();

        String message = context.getString(messageId);
        progressDialog = ProgressDialog.show(context, "", message, false, false);
    }
}
