/*
 * Builds characteristic UUIDs from each attribute's four-character id and maps them back with a
 * scan over all attributes.
 */
package gatt;

import com.ti.ble.protocol.MonsterGattServiceAttr;

import java.util.UUID;

/**
 * UUIDs of the speaker's GATT service: the service advertised by the speaker and the ffd0..ffd8
 * characteristics named by MonsterGattServiceAttr, in the Bluetooth base UUID.
 */
public class GattUuidMapper {

    /** Service UUID the speaker advertises and serves its characteristics under. */
    public static final UUID SPEAKER_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");

    /** Client characteristic configuration descriptor, written to enable notifications. */
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final String BASE_PREFIX = "0000";
    private static final String BASE_SUFFIX = "-0000-1000-8000-00805f9b34fb";

    public static boolean isMonsterService(UUID uuid) {
        return SPEAKER_SERVICE.equals(uuid);
    }

    /**
     * Returns the characteristic UUID of attr, or null for the attributes that are not
     * characteristics (device_info, group_set, nothing).
     */
    public static UUID uuidForAttr(MonsterGattServiceAttr attr) {
        // Ids that are not exactly four characters have no characteristic, which is how the
        // non-characteristic attributes come out as null.
        if (attr == null || attr.getStrId().length() != 4) {
            return null;
        }
        // Example: an id of ffd1 gives 0000ffd1-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(BASE_PREFIX + attr.getStrId() + BASE_SUFFIX);
    }

    /**
     * Returns the attribute of a characteristic UUID, in any case, or null when unknown.
     */
    public static MonsterGattServiceAttr attrForUuid(UUID uuid) {
        // Compares against every attribute's generated UUID; a null uuid, or one matching none,
        // returns null.
        for (MonsterGattServiceAttr attr : MonsterGattServiceAttr.values()) {
            if (uuid != null && uuid.equals(uuidForAttr(attr))) {
                return attr;
            }
        }
        return null;
    }
}
