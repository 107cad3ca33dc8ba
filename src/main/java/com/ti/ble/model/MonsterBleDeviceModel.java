/*
 * Classifies a scanned speaker so the caller can pick a mesh or GATT handling path.
 */
package com.ti.ble.model;

/**
 * Kind of speaker seen in a scan: a mesh node, a plain GATT (bluetoothLe) speaker, or anything else.
 */
public enum MonsterBleDeviceModel {
    mesh,
    bluetoothLe,
    others,
}
