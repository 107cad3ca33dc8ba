package com.jalrarix.monsterble.testmesh;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import listener.ControllerStateListener;
import listener.DeviceListener;

import com.jalrarix.monsterble.ezplay2.R;
import com.jalrarix.monsterble.view.EmptyRecyclerView;
import com.ti.ble.mesh.BleMeshManager;
import com.ti.ble.protocol.MonsterBleController;

import adapter.DeviceListAdapter;

import me.yokeyword.fragmentation.SupportFragment;

import util.Logger;

public class MeshTestDeviceListFragment extends SupportFragment {
    private Context          context;
    private EmptyRecyclerView recyclerView;
    private View             emptyView;

    private DeviceListAdapter adapter;
    private DeviceListener    deviceListener;
    private ControllerStateListener stateListener;
    private final int         refreshWhat = 100;
    /**
     * Handler() with no Looper binds to the thread that constructs this fragment, which must have
     * a Looper; every refresh is funnelled through it so adapter.g() runs on that thread.
     */
    private Handler           refreshHandler =
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // adapter is assigned only in m0, so a refresh message is only safe once m0
                    // has run.
                    if(msg.what == refreshWhat) {
                        adapter.g();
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
                new ControllerStateListener() {
                    @Override
                    public void onStateChanged(String state) {
                        refreshHandler.sendEmptyMessage(refreshWhat);
                    }
                };

    }

    @Override
    public void e() {
        super.e();
        // adapter.g() here relies on m0 having already created the adapter; before that adapter is
        // null.
        adapter.g();
    }

    @Override
    public void h() {
        super.h();
    }

    @Override
    public void j0(Bundle savedInstanceState) {
        super.j0(savedInstanceState);
        this.context = T;
    }

    @Override
    public View m0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.meshtest_fragment_devices, container, false);

        Logger.log("onCreateView");
        this.recyclerView = rootView.findViewById(R.id.recyclerView);

        this.emptyView = rootView.findViewById(R.id.id_empty_view);
        this.recyclerView.setEmptyView(this.emptyView);
        BleMeshManager bleMeshManager = MonsterBleController.getInstance().getMeshManager();

        // The adapter and both listeners share the mesh manager held by the MonsterBleController
        // singleton.
        adapter  = new DeviceListAdapter(this.context, bleMeshManager);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.context));
        this.recyclerView.setAdapter(adapter);

        // Listeners are registered only after the adapter exists, so the refresh messages they
        // post find it non-null.
        bleMeshManager.registerDeviceListener(deviceListener);
        bleMeshManager.registerStateListener(stateListener);

        return rootView;
    }

    @Override
    public void n0() {
        super.n0();

    }

}
