/*
 * Declares the callback that delivers one GATT data event: device address, service attribute,
 * payload bytes, result code and action type.
 */
package app.ble.gatt;

import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;

/**
 * GATT 数据回调
 */
public interface GattDataCallback {

    void onGattData(String address, MonsterGattServiceAttr service, byte[] data, int resultCode,
                    MonsterDataActionType dataAction);
}
