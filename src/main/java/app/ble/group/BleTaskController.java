package app.ble.group;

import android.app.ProgressDialog;
import android.content.Context;

import com.jalrarix.monsterble.ezplay2.R;
import com.ti.ble.protocol.MonsterBleController;

/**
 * Base class for tasks that establish BLE connections to multiple devices.
 */
public abstract class BleTaskController {
    private final Context context;
    protected OnFinishListener listener;
    protected MonsterBleController bleManager = MonsterBleController.getInstance();
    /**
     * Only a flag. It changes solely through setBusy, which subclasses call when work starts and
     * stops.
     */
    private boolean busy = false;

    private ProgressDialog dialog;

    public BleTaskController(Context context) {
        this.context = context;
    }

    /**
     * Callbacks for completion of the background work performed in the background.
     */
    public interface OnFinishListener {
        void onFinish();
    }

    public abstract void dismiss();

    /**
     * Clears the reference after dismissing, so repeated calls do nothing.
     */
    protected void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * @param groupId group id for device management.
     */
    public abstract BleTaskController setGroupId(int groupId);

    public BleTaskController setListener(OnFinishListener listener) {
        this.listener = listener;
        return this;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * Called to start doing background work.
     */
    public abstract void start();

    protected void showConnectingDialog() {
        showProgressDialog(R.string.cb_dialog_title, R.string.cb_connecting);
    }

    /**
     * Dismisses any held dialog first, so only one progress dialog is tracked. The new one has an
     * empty title and is not cancelable, so it stays until dismissDialog runs.
     */
    protected void showProgressDialog(int titleId, int messageId) {
        dismissDialog();

        String message = context.getString(messageId);
        dialog = ProgressDialog.show(context, "", message, false, false);
    }
}
