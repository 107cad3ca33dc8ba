/*
 * Picks the mesh or the plain BLE group-connect task once, then forwards the group id, the
 * listener, show, isShowing and dismiss to that task.
 */
package dialog;

import android.content.Context;

import app.ble.group.BleTaskController;
import app.ble.group.ConnectGroupController;
import app.ble.group.MeshGroupConnector;
import com.ti.ble.protocol.MonsterBleController;

/**
 * Connects the speakers of one group behind a "connecting" progress dialog: the mesh task when
 * the active manager is the mesh one, else the plain BLE task.
 */
public class ConnectDialogBuilder {
    private final BleTaskController task;
    private int groupId;
    private BleTaskController.OnFinishListener listener;

    public ConnectDialogBuilder(Context context) {
        // The choice is fixed when the builder is created; switching the active controller later
        // does not change the task.
        if (MonsterBleController.getInstance().isMeshController()) {
            task = new MeshGroupConnector(context);
        } else {
            task = new ConnectGroupController(context);
        }
    }

    public ConnectDialogBuilder setGroupId(int groupId) {
        this.groupId = groupId;
        return this;
    }

    public ConnectDialogBuilder setListener(BleTaskController.OnFinishListener listener) {
        this.listener = listener;
        return this;
    }

    /** Starts the task; its progress dialog shows until it finishes or dismiss() is called. */
    public void show() {
        // If setGroupId was never called, the task gets group id 0; a null listener is passed
        // through as is.
        task.setGroupId(groupId).setListener(listener);
        task.start();
    }

    public boolean isShowing() {
        // Reports whether the task is busy, not whether a dialog is actually visible.
        return task.isBusy();
    }

    public void dismiss() {
        task.dismiss();
    }
}
