/*
 * Maps each device configuration type to the product model attributes it uses. Several types share
 * one attribute set, for example Glo and Solara, Retro and Decora, and Others and LUNA, so an
 * attribute set does not identify a single type.
 */
package com.ti.ble.model;

import com.ti.ble.protocol.MonsterProductModelAttr;

public enum MonsterBleDeviceConfigType {
	Others(MonsterProductModelAttr.LUNA),
	Glo(MonsterProductModelAttr.GloAndSolara),	
	LUNA(MonsterProductModelAttr.LUNA),
	SOLARX(MonsterProductModelAttr.SOLARX),
	Solara(MonsterProductModelAttr.GloAndSolara),
	RR4(MonsterProductModelAttr.RR4),
	RRx(MonsterProductModelAttr.RRx),
	PA(MonsterProductModelAttr.PA),
	Retro(MonsterProductModelAttr.RetroAndDecora),
	Decora(MonsterProductModelAttr.RetroAndDecora),
	LiuRetro(MonsterProductModelAttr.LiuRetro),
	RR4ANZ(MonsterProductModelAttr.RR4ANZ),
	RRxChange(MonsterProductModelAttr.RRxChange),
	RR270(MonsterProductModelAttr.RR270),
	GloAndSolaraFlame(MonsterProductModelAttr.GloAndSolaraFlame),
	TorchFlame(MonsterProductModelAttr.TorchFlame),
	;
	
	private final MonsterProductModelAttr _modelAttr;
	
	private MonsterBleDeviceConfigType(MonsterProductModelAttr modelAttr){
		_modelAttr = modelAttr;
	}
	
	/**
	 * Returns the attribute set fixed by the constant's declaration.
	 */
	public MonsterProductModelAttr getMonsterProductModelAttr(){
		return _modelAttr;
	}
}
