/*
 * Shows the mesh devices known to the BLE controller's mesh manager in a list and keeps the list
 * current. The constructor builds two listeners that do nothing but post a refresh message.
 * onCreateView builds the adapter over the mesh manager and registers both listeners, and
 * onDestroyView removes them. Every refresh ends in adapter.notifyDataSetChanged(), whether it
 * comes from a listener or from the fragment becoming visible, so the view must have been created
 * first.
 */
package com.jalrarix.monsterble.testmesh;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import listener.ConnectionListener;
import listener.DeviceListener;

import com.jalrarix.monsterble.ezplay2.R;
import com.jalrarix.monsterble.view.EmptyRecyclerView;
import com.ti.ble.mesh.BleMeshManager;
import com.ti.ble.protocol.MonsterBleController;

import me.yokeyword.fragmentation.SupportFragment;

import util.Logger;

public class MeshTestDeviceListFragment extends SupportFragment {
    private Context          context;
    private EmptyRecyclerView recyclerView;
    private View             emptyView;

    private DeviceListAdapter adapter;
    private DeviceListener    deviceListener;
    private ConnectionListener stateListener;
    /**
     * Message code shared by both listeners and the handler; any other what value is ignored.
     */
    private final int         refreshWhat = 100;
    /**
     * Handler() with no Looper binds to the thread that constructs this fragment, which must have
     * a Looper; every refresh is funnelled through it so adapter.notifyDataSetChanged() runs on that thread.
     */
    private Handler           refreshHandler =
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // adapter is assigned only in onCreateView, so a refresh message is only safe once
                    // onCreateView has run.
                    if(msg.what == refreshWhat) {
                        adapter.notifyDataSetChanged();
                    }
                }
            };


    public MeshTestDeviceListFragment() {
        // Both listeners only trigger a list refresh on the main thread
        deviceListener =
                new DeviceListener() {
                    @Override
                    public void onDeviceChanged(String str) {
                        refreshHandler.sendEmptyMessage(refreshWhat);
                    }
                };

        stateListener =
                new ConnectionListener() {
                    @Override
                    public void onConnectionEvent(String state) {
                        refreshHandler.sendEmptyMessage(refreshWhat);
                    }
                };

    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        // adapter.notifyDataSetChanged() here relies on onCreateView having already created the adapter; before that adapter is
        // null.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // _mActivity is stored here as the context for the adapter and the layout manager built in
        // onCreateView.
        this.context = _mActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.meshtest_fragment_devices, container, false);

        Logger.log("onCreateView");
        this.recyclerView = rootView.findViewById(R.id.recyclerView);

        this.emptyView = rootView.findViewById(R.id.id_empty_view);
        // The placeholder view is handed to the list before the adapter is attached.
        this.recyclerView.setEmptyView(this.emptyView);
        // The mesh manager comes from the controller singleton. onDestroyView fetches it again the
        // same way, so both calls must resolve to the same manager for removal to match
        // registration.
        BleMeshManager bleMeshManager = MonsterBleController.getInstance().getMeshController();

        // The adapter is built over the mesh manager itself, so notifyDataSetChanged() is all a
        // refresh needs to do.
        adapter  = new DeviceListAdapter(this.context, bleMeshManager);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.context));
        this.recyclerView.setAdapter(adapter);

        // deviceListener goes to addStateListener and stateListener goes to addDataListener.
        // onDestroyView removes them with the same pairing, so the two blocks must change
        // together.
        bleMeshManager.addStateListener(deviceListener);
        bleMeshManager.addDataListener(stateListener);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BleMeshManager bleMeshManager = MonsterBleController.getInstance().getMeshController();
        // Only the listeners are removed here; the adapter stays assigned, so a refresh message
        // already queued still finds it.
        bleMeshManager.removeStateListener(deviceListener);
        bleMeshManager.removeDataListener(stateListener);
    }

}
