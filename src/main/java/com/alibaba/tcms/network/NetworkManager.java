/*
 * Tracks the device's network kind for the whole process through one shared instance. init keeps
 * the context, reads the starting kind, and registers for connectivity broadcasts. On each
 * broadcast the receiver reads the kind again and tells every listener, but only when it differs
 * from lastCommuType. recycle undoes init: it unregisters, drops the listeners and resets the kind
 * to COMMU_NONE, so a later init starts over. The listener list is copy-on-write, so adding a
 * listener while a change is being delivered does not disturb that loop.
 */
package com.alibaba.tcms.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the device's network (connectivity broadcasts after init) and tells its listeners each
 * time the kind of network changes.
 */
public class NetworkManager {
	private static final NetworkManager instance = new NetworkManager();

	private Context context;
	private volatile CommuType lastCommuType = CommuType.COMMU_NONE;
	private final List<NetworkChangedListener> listeners = new CopyOnWriteArrayList<NetworkChangedListener>();

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			CommuType current = readCommuType();
			// Repeated broadcasts that report the same kind, such as two Wi-Fi updates in a row,
			// reach no listener.
			if (current != lastCommuType) {
				lastCommuType = current;
				for (NetworkChangedListener listener : listeners) {
					listener.changeNetwork(current);
				}
			}
		}
	};

	private NetworkManager() {
	}

	public static NetworkManager getInstance() {
		return instance;
	}

	public synchronized void init(Context context) {
		// A second init is ignored, so the receiver is registered at most once until recycle.
		if (this.context != null) {
			return;
		}
		this.context = context;
		// The baseline is read before registering, so the first broadcast only notifies when the
		// kind has moved since init.
		lastCommuType = readCommuType();
		context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public void addNetworkChangedListener(NetworkChangedListener listener) {
		listeners.add(listener);
	}

	public CommuType getLastCommuType() {
		return lastCommuType;
	}

	/** The ConnectivityManager type of the active network, -1 when there is none. */
	public int getNetworkType() {
		NetworkInfo info = activeNetwork();
		// This is also -1 before init and after recycle, because activeNetwork has no context
		// then.
		return info == null ? -1 : info.getType();
	}

	/** Stops following the network and forgets the listeners. */
	public synchronized void recycle() {
		if (context != null) {
			context.unregisterReceiver(receiver);
			context = null;
		}
		listeners.clear();
		lastCommuType = CommuType.COMMU_NONE;
	}

	private NetworkInfo activeNetwork() {
		// Copied into a local so that a recycle on another thread, which sets context to null,
		// cannot clear it between the check and the call.
		Context current = context;
		if (current == null) {
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager) current.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	private CommuType readCommuType() {
		NetworkInfo info = activeNetwork();
		if (info == null || !info.isConnected()) {
			return CommuType.COMMU_NONE;
		}
		// Other connected networks are told apart by APN. For example, extra info "CMNET" is
		// lowercased by ofApn, matches "cmnet" and gives COMMU_CMNET, while a null APN gives
		// COMMU_NET.
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return CommuType.COMMU_WIFI;
		}
		return CommuType.ofApn(info.getExtraInfo());
	}
}
