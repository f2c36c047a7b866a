/*
 * Callback for network changes: a new connectivity status, or an argument-free quality change.
 */
package anetwork.channel.monitor;

import anetwork.channel.http.NetworkStatusHelper;

/**
 * Told when the network changes.
 */
public interface INetworkStatusListener {

    void onNetworkStatusChanged(NetworkStatusHelper.NetworkStatus status);

    void onNetworkQualityChanged();
}
