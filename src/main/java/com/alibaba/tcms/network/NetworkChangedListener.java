package com.alibaba.tcms.network;

/**
 * Told when the device moves to another kind of network (or loses it: COMMU_NONE).
 */
public interface NetworkChangedListener {

	void changeNetwork(CommuType type);
}
