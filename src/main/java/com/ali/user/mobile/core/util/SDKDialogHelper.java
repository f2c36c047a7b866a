/*
 * Reports a failed gateway call in two steps: the error is logged at once on the calling thread,
 * then a short toast is posted to the main thread, where it is built and shown. One shared
 * instance serves every caller.
 */
package com.ali.user.mobile.core.util;

import android.content.Context;
import android.widget.Toast;

import com.ali.user.mobile.core.dataprovider.DataProviderFactory;
import com.ali.user.mobile.core.log.AliUserLog;
import com.ali.user.mobile.core.thread.MainThreadExecutor;
import com.ali.user.mobile.rpc.exception.RpcException;
import com.ali.user.mobile.security.ui.R;

/** Tells the user of a failed gateway call; callable from any thread. */
public class SDKDialogHelper {

    private static final SDKDialogHelper INSTANCE = new SDKDialogHelper();

    public static SDKDialogHelper getInstance() {
        return INSTANCE;
    }

    /** Toasts the RpcException's message, or "check the network" for anything else. */
    public void rpcExceptionHandler(final Exception e) {
        AliUserLog.e("SDKDialogHelper", "" + e);
        MainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Context context = DataProviderFactory.getApplicationContext();
                // Only an RpcException that has a message shows its own text; an RpcException with
                // a null message, or for example an IllegalStateException, shows the string
                // resource that asks the user to check the network.
                String message = e instanceof RpcException && e.getMessage() != null ? e.getMessage()
                        : context.getString(R.string.alimember_network_error_check_network);
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
