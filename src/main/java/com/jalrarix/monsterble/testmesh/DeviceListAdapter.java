/*
 * Shows the mesh manager's devices as plain text rows for the mesh test screen. Rows are rebuilt
 * from the manager's group map on every call, with no cached list. So getItemCount and
 * onBindViewHolder each see the state at the moment they are called, and the adapter shows new
 * devices only after the RecyclerView is told to refresh.
 */
package com.jalrarix.monsterble.testmesh;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrarix.monsterble.ezplay2.R;
import com.ti.ble.mesh.BleMeshManager;
import com.ti.ble.model.BleDeviceBase;
import com.ti.ble.model.BleDeviceStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One row per mesh device the manager has seen, grouped by mesh group id string.
 */
public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.Holder> {
    private final Context context;
    private final BleMeshManager meshManager;

    public DeviceListAdapter(Context context, BleMeshManager meshManager) {
        this.context = context;
        this.meshManager = meshManager;
    }

    /**
     * Rows follow the map's iteration order, then the order getDevicesSortedByRssi returns within
     * each group.
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (Map.Entry<String, BleDeviceStore> entry : meshManager.getGroupStoreMap().entrySet()) {
            for (BleDeviceBase device : entry.getValue().getDevicesSortedByRssi()) {
                // The node id is masked to its low byte and printed in lowercase hex without
                // padding, so 0x1A3 gives "node 0xa3" and 5 gives "node 0x5".
                rows.add(entry.getKey() + "  " + device.getName() + "  " + device.getAddress()
                        + "  node 0x" + Integer.toHexString(device.getConfig().getNodeId() & 0xff));
            }
        }
        return rows;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView textView = new TextView(context);
        // setPadding takes pixels, so the padding does not scale with screen density.
        textView.setPadding(16, 16, 16, 16);
        textView.setTextColor(context.getResources().getColor(R.color.monster_text));
        textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new Holder(textView);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        List<String> rows = rows();
        // The list can shrink between getItemCount and binding, because both rebuild it. A
        // position past the end shows empty text instead of throwing.
        holder.textView.setText(position < rows.size() ? rows.get(position) : "");
    }

    @Override
    public int getItemCount() {
        return rows().size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView textView;

        Holder(TextView textView) {
            super(textView);
            this.textView = textView;
        }
    }
}
