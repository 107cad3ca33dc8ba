/*
 * Shows nearby BLE devices in a scan list and, once an ungrouped device is picked, a pair view of
 * configured devices that can be selected into a group. Button taps, list pulls and listener
 * callbacks mostly go through GroupHandler on the main looper: message 1001 restarts a scan and
 * schedules 1000 ten seconds later to rebuild the lists, 100 rebuilds them or marks a refresh
 * pending, 1792 polls the pending flags every 2000 ms, and 101 leaves for TabMainFragment. Much of
 * the state is in static AppState fields, and pairViewActive decides which of the two refresh
 * methods does any work. Listeners are added in onSupportVisible() and removed in
 * onSupportInvisible(). A pair dialog result opens the connect dialog, whose finish sends message
 * 101.
 */
package com.jalrarix.monsterble.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import adapter.BlankViewHolder;
import adapter.GroupDeviceAdapter;
import adapter.SpacerViewHolder;
import adapter.WifiDeviceAdapter;

import com.jalrarix.monsterble.ezplay2.R;
import com.jalrarix.monsterble.view.MyListView;
import com.ti.ble.mesh.BleMeshManager;
import com.ti.ble.model.BleDeviceBase;
import com.ti.ble.model.BleDeviceStore;
import com.ti.ble.protocol.MonsterBleController;
import com.ti.ble.protocol.MonsterProductModelAttr;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import me.yokeyword.fragmentation.SupportFragment;

import common.AppState;
import dialog.ConnectDialogBuilder;
import dialog.PairDialogBuilder;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import listener.ConnectionListener;
import listener.DeviceListener;
import listener.MeshListener;
import util.Logger;
import mesh.MeshReadListener;
import app.popup.SettingsPopupMenu;
import app.ble.group.BleTaskController;
import app.ble.group.GroupTaskController;

public class GroupFragment extends SupportFragment {
    public static BleDeviceBase selectedDevice = null;

    /**
     * Static, so it is shared by all instances; it is overwritten from the controller each time
     * the view is built.
     */
    static public MonsterProductModelAttr productModel = MonsterProductModelAttr.None;

    /**
     * onSupportVisible() checks this once and clears it before acting on it.
     */
    public boolean isRefreshPending() {
        return refreshPending;
    }

    public void setRefreshPending(boolean refreshPending) {
        this.refreshPending = refreshPending;
    }

    /**
     * When this is true, the next onSupportVisible() may open the connect dialog for the
     * controller's current group id.
     */
    private boolean refreshPending = false;

    public static boolean resetFlag = false;
    public static int pairMode = 1;

    private View rootView;
    /**
     * Singleton controller; every scan, selection and listener call in this fragment goes through
     * it.
     */
    private MonsterBleController bleManager = MonsterBleController.getInstance();
    private MyListView scanList;
    private WifiDeviceAdapter scanAdapter;
    /**
     * Backing list for the scan adapter, cleared and refilled in place by refreshDeviceList();
     * ScanItemClickListener indexes into it.
     */
    private List<BleDeviceBase> scanDevices = new ArrayList<>();
    private MyListView pairList;
    private GroupDeviceAdapter pairAdapter;
    /**
     * Backing list for the pair adapter, refilled by refreshPairView(); PairItemClickListener
     * indexes into it.
     */
    private List<BleDeviceBase> pairDevices = new ArrayList<>();
    private RelativeLayout scanLayout;
    private RelativeLayout pairLayout;
    private ImageView batteryIcon;
    private TextView deviceNameText;
    private TextView signalText;
    private ImageButton pairButton;
    private PairDialogBuilder pairDialog;
    private ConnectDialogBuilder connectDialog;

    private Context context;
    private SupportFragment mainFragment;
    private ImageView settingsButton;
    private SettingsPopupMenu popupMenu;

    private LongClickBlocker longClickListener;
    private ScanItemClickListener scanClickListener;
    private PairItemClickListener pairClickListener;
    /**
     * Bound to the main looper and holding this fragment only weakly.
     */
    private GroupHandler handler;

    private String selectedName = null;
    /**
     * Set by meshReadListener.start() and read in onMeshReadDone() to report how long the mesh
     * read took.
     */
    long startTime;

    private ProgressDialog loadingDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached host activity, which the getContext() override also returns, so dialogs and
        // drawables keep working after detach.
        context = _mActivity;
        // These three shared flags are reset so a new fragment starts in the scan list with no
        // pending scan or rescan request; onSupportVisible() reads all three.
        AppState.startScan = false;
        AppState.rescanRequested = false;
        AppState.pairViewActive = false;
        longClickListener = new LongClickBlocker();
        scanClickListener = new ScanItemClickListener();
        pairClickListener = new PairItemClickListener();
        bleManager.selectDevice(null);

        // Created up front; message 101 creates another if this is null.
        mainFragment = new TabMainFragment();
        handler = new GroupHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_group, null);

        AppState.scanInProgress = true;
        settingsButton = (ImageView) rootView.findViewById(R.id.toolbarSettings);
        rootView.findViewById(R.id.toolbarLeftImg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_view_click));
                pop();
            }
        });

        productModel = bleManager.getProductAttr();

        popupMenu = new SettingsPopupMenu(_mActivity,false);

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_view_click));
                popupMenu.showAtAnchor(v);
            }
        });

        // Added on every view build and removed in onSupportInvisible().
        bleManager.addStatusListener(meshListener);

        batteryIcon = (ImageView) rootView.findViewById(R.id.txBatterlevel_Iv);
        deviceNameText = (TextView) rootView.findViewById(R.id.txDeviceName_tv);
        signalText = (TextView) rootView.findViewById(R.id.txSignalRssi_tv);

        scanLayout = (RelativeLayout) rootView.findViewById(R.id.scanndevicelist_llt);
        pairLayout = (RelativeLayout) rootView.findViewById(R.id.pairdevicegroup_llt);

        ImageButton scanRefreshButton = (ImageButton) rootView.findViewById(R.id.reflashallscandevice_btn);

        scanRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppState.scanInProgress = true;
                bleManager.stopScanning();
                // Same restart sequence as handler message 1001: a pending 1000 is cancelled
                // before rescanning, so only the newest 10000 ms window triggers the list refresh.
                handler.removeMessages(1000);
                bleManager.clearAndRescan(true);
                handler.sendEmptyMessageDelayed(1000, 10000);
            }
        });


        ImageButton pairRefreshButton = (ImageButton) rootView.findViewById(R.id.reflashallpairdevice_btn);
        pairRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppState.scanInProgress = true;
                bleManager.stopScanning();
                handler.removeMessages(1000);
                bleManager.clearAndRescan(true);
                handler.sendEmptyMessageDelayed(1000, 10000);
            }
        });

        ImageButton pairBackButton = (ImageButton) rootView.findViewById(R.id.pairdevicegroupback);
        pairBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bleManager.selectDevice(null);
                // pairViewActive must be cleared before refreshDeviceList(), which does nothing
                // while the pair view is active.
                AppState.pairViewActive = false;
                refreshDeviceList();
                pairLayout.setVisibility(View.GONE);
                scanLayout.setVisibility(View.VISIBLE);
            }
        });

        pairButton = (ImageButton) rootView.findViewById(R.id.startpairgrouprx_btn);
        pairButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPairDialog();
            }
        });

        scanList = (MyListView) rootView.findViewById(R.id.crontab_lv);
        scanList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        // Returning true marks each long press as handled, so no click follows it.
        scanList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return true;
            }
        });
        scanList.setOnRefreshListener(new MyListView.RefreshListener() {
            @Override
            public void onRefresh() {
                // The background step only posts 1001 to the main-looper handler 20 ms out.
                // onPostExecute then ends the pull animation without waiting for the rescan or its
                // 10000 ms result refresh.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        handler.sendEmptyMessageDelayed(1001, 20);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        scanList.onRefreshComplete();
                    }
                }.execute();
            }
        });

        pairList = (MyListView) rootView.findViewById(R.id.paircrontab_lv);
        pairList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        pairList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return true;
            }
        });
        pairList.setOnRefreshListener(new MyListView.RefreshListener() {
            @Override
            public void onRefresh() {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        handler.sendEmptyMessageDelayed(1001, 20);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        pairList.onRefreshComplete();
                    }
                }.execute();
            }
        });

        ImageView imageTop;
        imageTop = (ImageView) rootView.findViewById(R.id.pairtxdevicetop_iv);
        // Only AppState.currentModel equal to 97 selects the alternate header drawable.
        if(AppState.currentModel == 97) {
            imageTop.setImageDrawable(context.getResources().getDrawable(R.drawable.scandevicelunasolarx));
        }
        else
            imageTop.setImageDrawable(context.getResources().getDrawable(R.drawable.scandeviceluna));

        // First scan restart, 1000 ms after the view is built; its 1000 message fills the lists
        // 10000 ms later.
        handler.sendEmptyMessageDelayed(1001, 1000);
        // Return the View of the root layout
        return rootView;
    }

    @Subscribe
    public void onHandleEventForGroupFooterView(BlankViewHolder itemHolder) {
        Logger.log("item holder = "+itemHolder);
    }

    @Subscribe
    public void onHandleEventForGroupItemView(SpacerViewHolder itemHolder) {
        Logger.log("item holder = "+itemHolder);
    }


    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        // Guarded so that repeated calls do not register twice. onSupportInvisible() unregisters
        // without a check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        bleManager.addStateListener(deviceListener);
        bleManager.addDataListener(connectionListener);
        // Added only if the mesh controller exists already; each 1792 tick adds it again for the
        // case where it appears later.
        if (bleManager.isMeshController()) {
            bleManager.getMeshController().addMeshReadListener(meshReadListener);
        }

        if (isRefreshPending()) {
            setRefreshPending(false);

            handleAutoPair(bleManager.getCurrentGroupId());
        }

        // With a master device, this goes straight to the pair view for it, as tapping an
        // ungrouped device does. Otherwise both refreshes are called, and only the one matching
        // pairViewActive does any work.
        if (AppState.rescanRequested) {

            AppState.rescanRequested = false;
            BleDeviceBase onlyDevice = bleManager.getMasterDevice();

            if (onlyDevice != null) {
                bleManager.selectDevice(onlyDevice);
                AppState.pairViewActive = true;
                AppState.selectedDevices.clear();

                pairButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoopairgroupunselect));
                refreshPairView();
                scanLayout.setVisibility(View.GONE);
                pairLayout.setVisibility(View.VISIBLE);

            } else {
                refreshDeviceList();
                refreshPairView();
            }
        } else {
            refreshDeviceList();
            refreshPairView();
        }
        // Visibility is corrected from pairViewActive here. The pair layout can only be hidden in
        // this step, never shown.
        if (!AppState.pairViewActive) {
            pairLayout.setVisibility(View.GONE);
            scanLayout.setVisibility(View.VISIBLE);
        }
        // A one-shot scan request. The flag is cleared first, and setConnectAddress(null),
        // selectGroup(0) and closeController() run before clearAndRescan. The results refresh is
        // scheduled 10000 ms out.
        if (AppState.startScan) {
            AppState.startScan = false;
            AppState.scanInProgress = true;
            bleManager.stopScanning();
            handler.removeMessages(1000);

            bleManager.setConnectAddress(null);
            bleManager.selectGroup(0);
            bleManager.closeController();
            bleManager.clearAndRescan(true);
            handler.sendEmptyMessageDelayed(1000, 10000);
        }


        // Starts the 2000 ms polling loop. Case 1792 re-posts itself, and among the handler cases
        // only 101 removes it; onSupportInvisible() stops it too.
        handler.sendEmptyMessageDelayed(1792, 2000);
    }

    /**
     * Undoes the registrations made in onSupportVisible(), plus the mesh status listener added when the view was
     * built. Devices are refreshed only for a non-mesh controller. With a mesh controller, the
     * loading dialog is closed and the mesh read listener is removed instead.
     */
    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        EventBus.getDefault().unregister(this);

        bleManager.removeStateListener(deviceListener);
        bleManager.removeDataListener(connectionListener);
        bleManager.removeStatusListener(meshListener);
        // Only the 1792 loop is cancelled. Any 1000 or 1001 already queued stays and can still
        // refresh the lists after the fragment is hidden.
        handler.removeMessages(1792);

        if (!bleManager.isMeshController())
            bleManager.stopScanning();

        if(bleManager.isMeshController()) {
            Logger.log("removeMeshReadListener");
            dismissLoading();
            bleManager.getMeshController().removeMeshReadListener(meshReadListener);
        }
    }

    /**
     * Rebuilds the pair view only while pairViewActive is set. The header shows the nearest
     * device's battery icon, name and average RSSI. The list holds every configured device sorted
     * by name, and stays empty when none are configured. The adapter is created once; later calls
     * hand it the same list object again before notifyDataSetChanged().
     */
    private void refreshPairView() {


        if (AppState.pairViewActive) {
            // Spins until AppState.busy is false before clearing the shared list.
            while (AppState.busy) {
            }

            pairDevices.clear();
            BleDeviceBase nearest = bleManager.getNearestDevice();

            if (nearest != null) {
                batteryIcon.setImageDrawable(AppState.getBatteryIcon(context, nearest.getStoredDataStatus().getDataStatus()));
                deviceNameText.setText(nearest.getName());
                // For example, an average RSSI of -60 is shown as "Signal strength -60dB".
                signalText.setText("Signal strength " + nearest.getAverageRssiInt() + "dB");
            }

            if (bleManager.getConfiguredDevices() != null && bleManager.getConfiguredDevices().getDevicesSortedByName().size() > 0) {

                pairDevices.addAll(bleManager.getConfiguredDevices().getDevicesSortedByName());

            }

            if (pairAdapter == null) {
                pairAdapter = new GroupDeviceAdapter(context, pairDevices, pairClickListener);
                pairList.setAdapter(pairAdapter);
            } else {
                pairAdapter.setDevices(pairDevices);
                pairAdapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * Rebuilds the scan list only while the pair view is inactive. Devices come first from every
     * store in getDeviceMap(), connected ones first within each store, then from the configured
     * devices. A device whose address matches an earlier entry, ignoring case, is skipped, so a
     * device seen in two places is listed once, at its first position.
     */
    private void refreshDeviceList() {

        if (!AppState.pairViewActive) {
            while (AppState.busy) {
            }
            scanDevices.clear();

            if (bleManager.getDeviceMap() != null) {
                java.util.List<BleDeviceStore> storeList = new ArrayList<>();
                // Copies the map's values into a local list, so the loop below indexes that list
                // and not the map.
                storeList.addAll(bleManager.getDeviceMap().values());

                for (int x = 0; x < storeList.size(); x++) {

                    // Stores whose sorted list is empty are skipped, even though the
                    // connected-first list is what gets read.
                    if (storeList.get(x).getDevicesSortedByName().size() > 0) {
                        java.util.List<BleDeviceBase> devices = storeList.get(x).getDevicesConnectedFirst();

                        for (int y = 0; y < devices.size(); y++) {
                            boolean found = true;

                            for (int z = 0; z < scanDevices.size(); z++) {
                                // Linear search, with addresses compared ignoring case: "AA:01"
                                // and "aa:01" count as the same device.
                                if (scanDevices.get(z).getAddress().equalsIgnoreCase(devices.get(y).getAddress())) {
                                    found = false;
                                    break;
                                }
                            }
                            if (found) {
                                scanDevices.add(devices.get(y));
                            }
                        }
                    }
                }
            }

            // Configured devices not yet seen are appended after the scan results.
            if (bleManager.getConfiguredDevices() != null && bleManager.getConfiguredDevices().getDevicesSortedByName().size() > 0) {
                java.util.List<BleDeviceBase> devices = bleManager.getConfiguredDevices().getDevicesSortedByName();

                for (int y = 0; y < devices.size(); y++) {
                    boolean found = true;

                    for (int z = 0; z < scanDevices.size(); z++) {
                        if (scanDevices.get(z).getAddress().equalsIgnoreCase(devices.get(y).getAddress())) {
                            found = false;
                            break;
                        }
                    }
                    if (found) {

                        scanDevices.add(devices.get(y));
                    }
                }
            }

            if (scanAdapter == null) {

                scanAdapter = new WifiDeviceAdapter(context, scanDevices, longClickListener, scanClickListener);
                scanList.setAdapter(scanAdapter);

                // The item limit is applied on both paths, so a change to AppState.itemLimit takes
                // effect on the next refresh.
                scanAdapter.setItemLimit(AppState.itemLimit);
            } else {
                scanAdapter.setItemLimit(AppState.itemLimit);
                scanAdapter.setDevices(scanDevices);
                scanAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Opens the connect dialog for the group id count only if BleMeshManager accepts it, the pair
     * view is closed and no pair dialog is showing. showConnectDialog() adds its own guard against
     * a second connect dialog.
     */
    private void handleAutoPair(int count) {
        if (BleMeshManager.isValidGroupId(count) && !AppState.pairViewActive
                && (pairDialog == null || !pairDialog.isShowing())) {
            showConnectDialog(count);
        }
    }

    /**
     * The builder is kept in connectDialog, so calls made while it is showing are ignored. When it
     * finishes, it is dismissed and message 101 leaves for TabMainFragment.
     */
    private void showConnectDialog(int groupId) {
        if (connectDialog != null && connectDialog.isShowing())
            return;

        Logger.log("showConnectBuilder gid " + groupId);


        AppState.scanInProgress = true;
        (connectDialog = new ConnectDialogBuilder(context).setGroupId(groupId).setListener(new BleTaskController.OnFinishListener() {
            @Override
            public void onFinish() {
                cancelConnectDialog();
                handler.sendEmptyMessage(101);
            }
        })).show();
    }

    /**
     * Clearing the reference lets the next showConnectDialog() build a new dialog.
     */
    private void cancelConnectDialog() {
        if (connectDialog != null) {
            connectDialog.dismiss();
            connectDialog = null;
        }
    }

    /**
     * Builds a group from the nearest device plus AppState.selectedDevices. On a result gid, the
     * selection and the controller's selected device are cleared, the pair button is reset, the
     * pair dialog is closed, and the connect dialog opens for gid.
     */
    private void showPairDialog() {

        if (pairDialog != null && pairDialog.isShowing())
            return;

        AppState.scanInProgress = true;
        (pairDialog = new PairDialogBuilder(context).setDevices(bleManager.getNearestDevice(), AppState.selectedDevices).setOnResultListener(new GroupTaskController.OnResultListener() {
            @Override
            public void onResult(int gid) {
                AppState.selectedDevices.clear();
                pairButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoopairgroupunselect));
                bleManager.selectDevice(null);
                cancelPairDialog();
                AppState.connectFlag = false;
                showConnectDialog(gid);


            }
        })).show();
    }

    private void cancelPairDialog() {
        if (pairDialog != null) {
            pairDialog.dismiss();
            pairDialog = null;
        }
    }

    /**
     * Returns the activity cached in onCreate() rather than asking the host, so it is not null
     * while the fragment is detached.
     */
    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Shows at most one progress dialog, which cannot be cancelled by the user. A call made while
     * one exists does nothing, so dismissLoading() must run before another can appear.
     */
    protected void showLoading() {
        if (loadingDialog != null)
            return;

        dismissLoading();

        loadingDialog = ProgressDialog.show(getContext(), "Loading", "Please wait...", false, false);
    }

    protected void dismissLoading() {

        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Reports every long click as handled.
     */
    public class LongClickBlocker implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            return true;
        }
    }

  public class ScanItemClickListener implements View.OnClickListener {
      @Override
      public void onClick(View v) {
          // The clicked view's tag must be an Integer row index into scanDevices. An index past
          // the end, possible after the list shrinks, is ignored.
          int index = (int) v.getTag();
          if (index < scanDevices.size()) {

              BleDeviceBase device = scanDevices.get(index);

              // A device connected by others opens the connect dialog for its existing group. An
              // ungrouped one, with group id 0 or below or an id the mesh manager counts as no group,
              // opens the pair view for it. A device of another group that is not connected by
              // others is ignored.
              if (device.isConnectedByOthers()) {
                  AppState.groupId = device.getConfig().getGid();
                  AppState.connectFlag = false;
                  showConnectDialog(device.getConfig().getGid());

              } else if (device.getConfig().getGid() <= 0 || !BleMeshManager.isValidGroupId(device.getConfig().getGid())) {
                  bleManager.selectDevice(scanDevices.get(index));

                  AppState.pairViewActive = true;
                  AppState.selectedDevices.clear();

                  pairButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoopairgroupunselect));
                  refreshPairView();
                  scanLayout.setVisibility(View.GONE);
                  pairLayout.setVisibility(View.VISIBLE);
              }
          }
      }
  }


    /**
     * Toggles the tapped pair row in AppState.selectedDevices and swaps its button between the _p
     * and _n drawables. Rows are matched by exact address, case-sensitive, unlike
     * refreshDeviceList(). The pair button shows the repair selector drawable while at least one
     * device is selected. Example: tapping one row twice adds it and then removes it, leaving the
     * pair button unselected if nothing else was chosen.
     */
    public class PairItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int index = (int) v.getTag();
            if (index >= pairDevices.size()) return;
            boolean found = false;

            int selIndex = 0;

            for (int x = 0; x < AppState.selectedDevices.size(); x++) {

                if (AppState.selectedDevices.get(x).getAddress().equals(pairDevices.get(index).getAddress())) {
                    found = true;
                    selIndex = x;
                    break;
                }
            }

            // The clicked view must be an ImageButton, or this cast throws.
            ImageButton btn = (ImageButton) v;

            if (!found) {
                btn.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoopairdeviceselect_p));
                AppState.selectedDevices.add(pairDevices.get(index));

            } else {
                btn.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoopairdeviceselect_n));
                AppState.selectedDevices.remove(selIndex);

            }

            if (AppState.selectedDevices.size() > 0) {

                pairButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoorepairgroupbtn_selector));
            } else {

                pairButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fugoopairgroupunselect));
            }

        }
    }

    /**
     * Both listeners only post message 100, so the list work runs on the handler's main looper
     * whatever thread the callback comes from.
     */
    private DeviceListener deviceListener = new DeviceListener() {
        @Override
        public void onDeviceChanged(final String event) {

            handler.sendEmptyMessage(100);
        }
    };

    private ConnectionListener connectionListener = new ConnectionListener() {
        @Override
        public void onConnectionEvent(String address) {

            handler.sendEmptyMessage(100);
        }
    };

   private MeshListener meshListener = new MeshListener() {

    };

    /**
     * start() records the time and shows the loading dialog. onMeshReadDone() closes the dialog
     * and toasts the whole seconds elapsed; for example, 3500 ms is shown as "use 3 s".
     */
    private MeshReadListener meshReadListener = new MeshReadListener() {

        @Override
        public void onMeshReadDone() {
            dismissLoading();
            final long msgTime = SystemClock.elapsedRealtime() - startTime;
            // Posted, so the manager has stored the group it read before the group id is asked for.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), "use " + msgTime / 1000 + " s", Toast.LENGTH_LONG).show();
                    handleAutoPair(bleManager.getCurrentGroupId());
                }
            });
       }

        @Override
        public void start() {
            startTime = SystemClock.elapsedRealtime();
            showLoading();
       }
    };

    /**
     * Static, and holding the fragment only through a WeakReference, so queued messages do not
     * keep the fragment alive; messages that arrive after it is collected are dropped.
     */
    private static class GroupHandler extends Handler {
        private final WeakReference<GroupFragment> ref;

        private GroupHandler(GroupFragment fragment) {
            super(Looper.getMainLooper());
            ref = new WeakReference<>(fragment);
        }

        @Override

        public void handleMessage(Message msg) {

            GroupFragment fragment = ref.get();
            if (fragment == null) return;
            switch (msg.what) {
                // device or connection state changed
                case 100:
                    // Refreshes at once only if deviceRefreshPending was set elsewhere. Otherwise
                    // it sets pairRefreshPending, and the next 1792 tick refreshes, within about
                    // 2000 ms while polling runs.
                    if (AppState.deviceRefreshPending) {
                        AppState.deviceRefreshPending = false;
                        AppState.pairRefreshPending = false;
                        fragment.refreshDeviceList();
                        fragment.refreshPairView();
                    } else {
                        AppState.pairRefreshPending = true;

                    }
                    break;

                // grouping finished, return to the main tab
                case 101:
                    // Drops further queued 101 messages, so repeated finishes start the main
                    // fragment only once.
                    removeMessages(101);
                    fragment.handler.removeMessages(1792);
                    fragment.bleManager.selectDevice(null);
                    AppState.pairViewActive = false;
                    if (fragment.mainFragment == null) {
                        fragment.mainFragment = new TabMainFragment();
                    }
                    // SINGLETASK is the launch mode of the fragmentation library this fragment
                    // extends.
                    fragment.start(fragment.mainFragment, SINGLETASK);

                    break;

                // scan window elapsed, show the results
                case 1000:
                    // Both pending flags are cleared because this refresh covers them, which keeps
                    // the next 1792 tick from repeating it.
                    AppState.deviceRefreshPending = false;
                    AppState.pairRefreshPending = false;
                    fragment.refreshDeviceList();
                    fragment.refreshPairView();
                    break;

                // restart the scan
                case 1001:
                    AppState.scanInProgress = true;
                    fragment.bleManager.stopScanning();
                    fragment.handler.removeMessages(1000);
                    fragment.bleManager.clearAndRescan(true);
                    fragment.handler.sendEmptyMessageDelayed(1000, 10000);
                    break;

                // periodic check for pending list updates
                case 1792:
                    // the mesh manager is chosen by a scan that may end after onSupportVisible()
                    if (fragment.bleManager.isMeshController()) {
                        fragment.bleManager.getMeshController().addMeshReadListener(fragment.meshReadListener);
                    }
                    if (AppState.deviceRefreshPending || AppState.pairRefreshPending) {
                        AppState.deviceRefreshPending = false;
                        AppState.pairRefreshPending = false;
                        fragment.refreshDeviceList();
                        fragment.refreshPairView();
                    }
                    // Removing before re-posting keeps exactly one 1792 queued, even if
                    // onSupportVisible() posted another.
                    fragment.handler.removeMessages(1792);
                    fragment.handler.sendEmptyMessageDelayed(1792, 2000);
                    break;

            }
        }
    }


}
