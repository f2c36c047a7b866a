package mtopsdk.mtop.body.ssl;

import android.content.Context;

import anetwork.channel.ssl.DefaultSslCallback;
import anetwork.channel.ssl.ISslCallback;

/**
 * ISslCallback管理器
 */
public class SslCallbackManager {
	private static ISslCallback sslCallback = null;
	
	private SslCallbackManager() {
	}

	/**
	 * Gets the single instance of SslCallbackManager.
	 *
	 * @return     single instance of SslCallbackManager
	 */
    public static synchronized SslCallbackManager instance() {
    	return InstanceHolder.instance;
    }
    
    /**
     * Gets the  ISslCallback
     *
     * @param context  the global context
     * @return the  ISslCallback instance
     */
    public ISslCallback getSslCallback(Context context){
    	if(context == null){
    		return null;
    	}else{
    		synchronized (InstanceHolder.instance) {
    			if(sslCallback == null){
    				sslCallback = new DefaultSslCallback(context);
    			}
    		}
    		return sslCallback;
    	}
    }
    
    private static class InstanceHolder {
        private static SslCallbackManager instance = new SslCallbackManager();
    }
}
