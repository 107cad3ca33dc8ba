/*
 * Each constant carries the attribute byte that mesh packets use to address one buffer of a node.
 */
package com.ti.ble.mesh;

/**
 * Attribute buffers of a mesh node; the index is the attribute byte of the mesh packets
 * (byte 3 of a write, byte 4 of a read reply).
 */
public enum MeshBufferIndexAttr {
    /**
     * none uses 0xFF, which lies outside the 0x01..0x07 range of the real buffers.
     */
    none((byte) 0xFF),
    systemState_and_volume_set((byte) 0x01),
    light_set((byte) 0x02),
    eq_set((byte) 0x03),
    group_set((byte) 0x04),
    name_high((byte) 0x05),
    name_low_and_config((byte) 0x06),
    alarmClock_and_appCmd_set((byte) 0x07);

    private final byte index;

    MeshBufferIndexAttr(byte index) {
        this.index = index;
    }

    public byte getIndex() {
        return index;
    }
}
