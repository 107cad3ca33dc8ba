/*
 * Lists six EQ presets and keeps the highlighted row in step with the selected BLE device. Tapping
 * a row highlights it at once and sends that preset's index with six zero bytes. While the page is
 * visible, a GATT data callback is registered and a read of the EQ settings is requested. When
 * eq_set data arrives for the selected device, the highlight is rebuilt on the UI thread from the
 * device's stored EQ settings. The callback is removed when the page becomes hidden.
 */
package com.jalrarix.monsterble.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarix.monsterble.ezplay2.R;
import com.ti.ble.model.BleDeviceBase;
import com.ti.ble.protocol.MonsterBleController;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.MonsterStoredDataStatus;

import app.ble.gatt.GattDataCallback;

import java.util.ArrayList;
import java.util.List;

import me.yokeyword.fragmentation.SupportFragment;

import util.HexUtil;
import util.Logger;

public class DecoraEQSourceFragment extends SupportFragment {
    private Context context;
    private MonsterBleController bleController = MonsterBleController.getInstance();

    private View rootView;
    private ListView listView;
    private EqSourceAdapter adapter;

    /**
     * index equals both the row position and the preset number that is sent, which is why a
     * position and an index can be used interchangeably below.
     */
    private class EqItem {
        String name;
        int index;
    }

    private class ViewHolder {
        View layout;
        TextView label;
    }

    /**
     * The array order sets each preset's index, from 0 for the first name to 5 for the last.
     */
    private final String[] eqNames = {"EQ-1 Flat", "EQ-2 Jazz", "EQ-3 Rock", "EQ-4 Pop", "EQ-5 Classic", "EQ-6 Default"};

    /**
     * The preset index goes in the first byte and the other six bytes are always zero. With no
     * selected device an empty address is passed.
     */
    private void applyEqSource(int eqIndex) {
        BleDeviceBase targetDevice = bleController.getSelectedDevice();
        String bleAddress = "";
        if (targetDevice != null)
            bleAddress = targetDevice.getAddress();

        bleController.sendEqSettings(bleAddress, (byte) eqIndex, (byte) 0, (byte) 0, (byte) 0,
                (byte) 0, (byte) 0, (byte) 0);
    }

    /**
     * Returns its argument unchanged for every value, so the stored EQ value is used directly as
     * the row to highlight.
     */
    private int toListIndex(int eqIndex) {
        switch (eqIndex) {
            default:
                return eqIndex;
        }
    }

    /**
     * selectedIndex starts at 0, so the first row is highlighted until a tap or a device read
     * changes it.
     */
    private class EqSourceAdapter extends ArrayAdapter<EqItem> {
        private final Context context;
        private int selectedIndex;

        public EqSourceAdapter(Context context, int textViewResourceId, List<EqItem> objects) {
            super(context, textViewResourceId, objects);
            this.context = context;
        }

        /**
         * Redraws every row so the old highlight clears and the new one shows.
         */
        public void setSelectedPosition(int position) {
            selectedIndex = position;
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            final ViewHolder holder;
            if (rowView != null) {
                holder = (ViewHolder) rowView.getTag();
            } else {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.decora_eq_item, null);

                holder.label = rowView.findViewById(R.id.txtEQ);
                holder.layout = rowView.findViewById(R.id.layoutEQ);
                rowView.setTag(holder);
            }

            final EqItem item = getItem(position);

            // Odd positions get black and even positions gray, for example rows 0, 2, 4 gray and
            // 1, 3, 5 black.
            if (position % 2 != 0) {
                holder.layout.setBackgroundColor(getResources().getColor(R.color.black));
            } else {
                holder.layout.setBackgroundColor(getResources().getColor(R.color.monster_decora_gray_bg));
            }
            if (item != null) {
                holder.label.setText(item.name);
                // Compares with the item's index rather than the position; since the two are
                // equal, both setters mark the same row.
                holder.label.setSelected(selectedIndex == item.index);
            }
            return rowView;

        }
    }

    /**
     * notifyDataSetChanged runs on the UI thread through runOnUiThread, whatever thread delivered
     * the GATT data.
     */
    private void refreshSelectedEq() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BleDeviceBase targetDevice = bleController.getSelectedDevice();
                if (targetDevice == null)
                    return;

                MonsterStoredDataStatus storedStatus = targetDevice.getStoredDataStatus();
                // The mask keeps the value in 0–255; for example a byte of -1 becomes 255. Values
                // above 5 highlight no row.
                int eqSource = storedStatus.getEqSettings().bass & 0xff;
                adapter.setSelectedPosition(toListIndex(eqSource));
            }
        });
    }

    /**
     * Ignores data with no attribute, an empty address, no selected device, or an address other
     * than the selected device's.
     */
    private GattDataCallback bleListener = new GattDataCallback() {
        @Override
        public void onGattData(String bleAddress, MonsterGattServiceAttr attr, byte[] value, int value_length, MonsterDataActionType actionType) {
            Logger.debug("bleAddress = " + bleAddress  + ", attr = " + attr + ", value = " + HexUtil.toHexString(value) + ", type = " + actionType);

            if (attr == null || TextUtils.isEmpty(bleAddress))
                return;

            BleDeviceBase targetDevice = bleController.getSelectedDevice();
            if (targetDevice == null)
                return;

            String selectedAddress = targetDevice.getAddress();
            if (!bleAddress.equals(selectedAddress))
                return;

            if (attr == MonsterGattServiceAttr.eq_set) {
                refreshSelectedEq();
            }
        }
    };

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();

        Logger.debug("EQSourceFragment onSupportVisible");

        // The callback is registered before the read request, so the eq_set reply can reach it.
        bleController.addGattDataCallback(bleListener);

        BleDeviceBase targetDevice = bleController.getSelectedDevice();
        String bleAddress = "";
        if (targetDevice != null)
            bleAddress = targetDevice.getAddress();

        bleController.readEqSettings(bleAddress);
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        Logger.debug("EQSourceFragment onSupportInvisible");

        // Removed when hidden, so no refresh runs while the list is not shown.
        bleController.removeGattDataCallback(bleListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = _mActivity;
        Logger.debug("Decora EQ Source Fragment  onCreate");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_decora_eq_source, null);

        listView = rootView.findViewById(R.id.listView);
                List<EqItem> sourceItems = new ArrayList<EqItem>();
        for (int i = 0; i < eqNames.length; i++) {
            EqItem item =  new EqItem();
            item.name = eqNames[i];
            item.index = i;
            sourceItems.add(item);
        }

        // The resource id is not a real layout because getView inflates its own row layout.
        adapter = new EqSourceAdapter(getContext(),
                -1, sourceItems);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The row is highlighted before the command is sent; a later eq_set reply
                // re-highlights from the device's stored value.
                adapter.setSelectedPosition(position);

                final EqItem item = adapter.getItem(position);
                if (item != null) {
                    applyEqSource(item.index);
                }
            }
        });
        return rootView;
    }
}
