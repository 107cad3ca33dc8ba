/*
 * Collects parameters for a group or ungroup run, then show builds the matching mesh or plain BLE
 * task, passes the parameters on and starts it. Which mode runs depends on the last setDevices
 * call; with no setDevices call it ungroups. isShowing and dismiss act on whichever tasks show
 * created.
 */
package dialog;

import android.content.Context;

import app.ble.group.GroupConfigController;
import app.ble.group.GroupConfigTask;
import app.ble.group.GroupTaskController;
import app.ble.group.MeshUngroupController;
import app.ble.group.UngroupController;
import app.ble.group.UngroupTaskController;
import com.ti.ble.model.BleDeviceBase;
import com.ti.ble.protocol.MonsterBleController;

import java.util.List;

/**
 * Groups speakers (setDevices(header, others) + setOnResultListener) or ungroups them
 * (setGroupId or setDevices(list) + setListener) behind a progress dialog: the mesh tasks when
 * the active manager is the mesh one, else the plain BLE tasks.
 */
public class PairDialogBuilder {
    private final Context context;
    /**
     * Captured at construction, so every task this builder starts uses the same path.
     */
    private final boolean mesh;
    private boolean grouping;
    private BleDeviceBase header;
    private List<BleDeviceBase> devices;
    /**
     * Boxed so that null means unset; when it is set, ungrouping uses it and ignores the device
     * list.
     */
    private Integer groupId;
    private GroupTaskController.OnResultListener resultListener;
    private UngroupTaskController.OnUngroupListener ungroupListener;
    private GroupTaskController groupTask;
    private UngroupTaskController ungroupTask;

    public PairDialogBuilder(Context context) {
        this.context = context;
        this.mesh = MonsterBleController.getInstance().isMeshController();
    }

    /** Grouping: the header device and the others to join its group. */
    public PairDialogBuilder setDevices(BleDeviceBase header, List<BleDeviceBase> others) {
        // Switches to grouping mode; a later setDevices(list) switches back to ungrouping and
        // clears the header.
        this.grouping = true;
        this.header = header;
        this.devices = others;
        return this;
    }

    /** Ungrouping: the grouped devices to release. */
    public PairDialogBuilder setDevices(List<BleDeviceBase> devices) {
        this.grouping = false;
        this.header = null;
        this.devices = devices;
        return this;
    }

    /** Ungrouping: every device of the group with this id. */
    public PairDialogBuilder setGroupId(int groupId) {
        // Does not change the mode, so it takes effect only when show runs an ungroup.
        this.groupId = groupId;
        return this;
    }

    public PairDialogBuilder setOnResultListener(GroupTaskController.OnResultListener listener) {
        this.resultListener = listener;
        return this;
    }

    public PairDialogBuilder setListener(UngroupTaskController.OnUngroupListener listener) {
        this.ungroupListener = listener;
        return this;
    }

    public void show() {
        if (grouping) {
            // Each show creates new task objects, so isShowing and dismiss only reach the ones
            // from the most recent call.
            groupTask = mesh ? new GroupConfigTask(context) : new GroupConfigController(context);
            groupTask.setDevices(header, devices).setListener(resultListener);
            groupTask.start();
        } else {
            ungroupTask = mesh ? new MeshUngroupController(context) : new UngroupController(context);
            if (groupId != null) {
                ungroupTask.setGroupId(groupId);
            } else {
                ungroupTask.setDevices(devices);
            }
            ungroupTask.setListener(ungroupListener);
            ungroupTask.start();
        }
    }

    public boolean isShowing() {
        // True while either task that was created is still busy.
        return (groupTask != null && groupTask.isBusy()) || (ungroupTask != null && ungroupTask.isBusy());
    }

    public void dismiss() {
        if (groupTask != null) {
            groupTask.dismiss();
        }
        if (ungroupTask != null) {
            ungroupTask.dismiss();
        }
    }
}
