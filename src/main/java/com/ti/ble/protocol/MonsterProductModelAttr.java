/*
 * Lists product models as a plain enum with no fields, so only a constant's name and ordinal tell
 * models apart.
 */
package com.ti.ble.protocol;

public enum MonsterProductModelAttr {
     None,
     GloAndSolara,
     LUNA,
     SOLARX,
     RR4,
     RRx,
     PA,
     RetroAndDecora,
     LiuRetro,
     RR4ANZ,
     RRxChange,
     RR270,
     GloAndSolaraFlame,
    TorchFlame
    ;
}
