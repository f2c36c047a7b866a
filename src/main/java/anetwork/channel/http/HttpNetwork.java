/*
 * Supplies a NetworkProxy built from the given context and the fixed value 0.
 */
package anetwork.channel.http;

import android.content.Context;

import anetwork.channel.aidl.adapter.NetworkProxy;

public class HttpNetwork extends NetworkProxy {
    
    protected static final String TAG = "ANet.HttpNetwork";

    public HttpNetwork(Context context) {
        super(context, 0);
    }
}
