/*
 * Tags a payload by source; the three non-NONE values correspond to the service's write, read and
 * notify broadcasts.
 */
package com.ti.ble.protocol;

/**
 * How a characteristic payload reached the app: written by it, read back, or notified by the speaker.
 */
public enum MonsterDataActionType {
    NONE,
    DATA_WRITE,
    DATA_READ,
    DATA_NOTIFY,
}
