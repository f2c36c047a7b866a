package com.alibaba.tcms.network;

/**
 * The kind of network the channel runs on: Wi-Fi, or a mobile network told apart by its APN
 * (cmwap, uninet ...; COMMU_NET for any other). The type code is what heartbeat settings are
 * stored under, the type name what the native heartbeat is set for.
 */
public enum CommuType {
	COMMU_NONE(0, "none"),
	COMMU_WIFI(1, "wifi"),
	COMMU_NET(2, "net"),
	COMMU_3GWAP(3, "3gwap"),
	COMMU_3GNET(4, "3gnet"),
	COMMU_CMWAP(5, "cmwap"),
	COMMU_CMNET(6, "cmnet"),
	COMMU_UNIWAP(7, "uniwap"),
	COMMU_UNINET(8, "uninet"),
	COMMU_CTWAP(9, "ctwap");

	private final int typeCode;
	private final String type;

	private CommuType(int typeCode, String type) {
		this.typeCode = typeCode;
		this.type = type;
	}

	public int getTypeCode() {
		return typeCode;
	}

	public String getType() {
		return type;
	}

	/** False only when there is no usable network. */
	public boolean isValidNetworkStatus() {
		return this != COMMU_NONE;
	}

	/** The mobile type of an APN name. */
	static CommuType ofApn(String apn) {
		if (apn != null) {
			for (CommuType commuType : values()) {
				if (commuType.typeCode > COMMU_NET.typeCode && apn.toLowerCase().startsWith(commuType.type)) {
					return commuType;
				}
			}
		}
		return COMMU_NET;
	}
}
