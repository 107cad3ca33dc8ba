/*
 * Maps each attribute to a fixed string id. Nine attributes use four-hex-digit ids from ffd0 to
 * ffd8, and the remaining three reuse their own names; getStrId returns the id.
 */
package com.ti.ble.protocol;

public enum MonsterGattServiceAttr {
    system_state("ffd0"),
    volume("ffd1"),
    eq_set("ffd2"),
    light_set("ffd3"),
    hl_volume("ffd4"),
    clock_set("ffd5"),
    alarmclock_set("ffd6"),
    ext_com("ffd7"),
    uart("ffd8"),
    device_info("device_info"),
    group_set("group_set"),
    nothing("nothing");

    private final String strId;

    private MonsterGattServiceAttr(String str) {
        this.strId = str;
    }

    public String getStrId() {
        return this.strId;
    }
}
