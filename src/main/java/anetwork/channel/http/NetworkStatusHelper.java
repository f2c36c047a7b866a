/*
 * Tracks the device's connectivity in static state. A receiver for connectivity-change broadcasts
 * triggers checkNetworkStatus, which queries the active network on the HTTP thread pool,
 * classifies it into a NetworkStatus (plus a "wap", "net" or "other" type for mobile links), and
 * notifies the SPDY sender and the network monitor. startListener must run once to register the
 * receiver, run the first check and store the context that getHttpsProxyInfo needs. Proxy queries
 * combine the stored status with the platform proxy settings.
 */
package anetwork.channel.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import anetwork.channel.anet.SpdyRequestSender;
import anetwork.channel.monitor.NetworkMonitor;

import mtopsdk.common.util.StringUtils;
import mtopsdk.common.util.TBSdkLog;
import mtopsdk.xstate.NetworkClassEnum;
import mtopsdk.xstate.NetworkClassUtil;

import org.apache.http.HttpHost;

import java.util.concurrent.RejectedExecutionException;

/**
 * 监听并记录当前的网络状态、网络类型以及代理信息
 */
public class NetworkStatusHelper {
	/**
	 * Updated only on mobile links whose extra info is non-empty; otherwise it keeps its previous
	 * value, starting at "other".
	 */
	private static String netType = "other";
	/**
	 * Written from pool threads and read without locking; it stays NONE until the first check
	 * finishes.
	 */
	static NetworkStatus status = NetworkStatus.NONE;
	static Context appContext = null;
	private static boolean listening = false;
	private static BroadcastReceiver networkReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			checkNetworkStatus(context);
		}

	};

	public static synchronized void startListener(Context context) {
		// The listening flag turns repeated calls into no-ops, so the receiver is registered only
		// once.
		if (!listening && context != null) {
			listening = true;
			registerListener(context);
			checkNetworkStatus(context);
			// Set only after the first check is queued; getHttpsProxyInfo returns null until then.
			appContext = context;
		}
	};

	/**
	 * Does not reset listening, so a later startListener call will not register the receiver
	 * again.
	 */
	public void stopListener(Context context) {
		if (context != null) {
			synchronized (context) {
				context.unregisterReceiver(networkReceiver);
			}
		}
	}

	public static NetworkStatus getStatus() {
		return status;
	}

	public static String getNetType() {
		return netType;
	}

	public static boolean IsProxy() {
		// Uses the same conditions as getProxyType: a Wi-Fi proxy, or a 2G link of type "wap".
		return (status == NetworkStatus.WIFI && getWifiProxy() != null) || (status.is2G() && netType.equals("wap"));
	}

	public static String getProxyType() {
		if (status == NetworkStatus.WIFI && getWifiProxy() != null) {
			return "proxy";
		} else if (status.is2G() && netType.equals("wap")) {
			return "wap";
		} else {
			return "";
		}
	}

	// 注册系统网络状态改变事件监听
	private static void registerListener(Context context) {
		if (context != null) {
			// Locks on the context, the same monitor the status check holds around the
			// connectivity lookup.
			synchronized (context) {
				IntentFilter filter = new IntentFilter();
				filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				try {
					// A failed registration is only printed; listening stays true, so later
					// startListener calls do not retry.
					context.registerReceiver(networkReceiver, filter);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void checkNetworkStatus(final Context context) {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				if (context != null) {
					NetworkInfo info = null;
					synchronized (context) {
						ConnectivityManager manager = (ConnectivityManager) context
								.getSystemService(Context.CONNECTIVITY_SERVICE);
						if (manager != null) {
							try {
								info = manager.getActiveNetworkInfo();
							} catch (Throwable e) {
							}
						}
					}

					// A missing or disconnected network sets NO and notifies only the monitor, not
					// the SPDY sender.
					if (info != null && info.isConnected()) {
						TBSdkLog.i("ANet.NetworkStatusHelper",
								"info.isConnected():" + info.isConnected() + " info.isAvailable():"
										+ info.isAvailable());
						if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
							int subtype = info.getSubtype();
							NetworkClassEnum networkClass = NetworkClassUtil.getNetworkClass(subtype);
							// Mobile subtypes are mapped through NetworkClassUtil; 2G is split
							// further by subtype into CDMA, EDGE and GPRS, and any other class
							// becomes NONE.
							switch (networkClass) {
							case NET_NO:
								status = NetworkStatus.NO;
								break;

							case NET_2G:
								if (subtype == TelephonyManager.NETWORK_TYPE_CDMA) {
									status = NetworkStatus.CDMA;
								} else if (subtype == TelephonyManager.NETWORK_TYPE_EDGE) {
									status = NetworkStatus.EDGE;
								} else {
									status = NetworkStatus.GPRS;
								}
								break;
							case NET_3G:
								status = NetworkStatus.G3;
								break;
							case NET_4G:
								status = NetworkStatus.G4;
								break;
							default:
								status = NetworkStatus.NONE;
								break;
							}

							String extra = info.getExtraInfo();
							// Matches by substring on the upper-cased extra info, so any value
							// containing one of the listed WAP markers yields "wap" whatever text
							// surrounds it.
							if (!TextUtils.isEmpty(extra)) {
								extra = extra.toUpperCase();
								if (extra.indexOf("CMWAP") != -1 || extra.indexOf("UNIWAP") != -1
										|| extra.indexOf("3GWAP") != -1 || extra.indexOf("CTWAP") != -1) {
									netType = "wap";
								} else if (extra.indexOf("CMNET") != -1 || extra.indexOf("UNINET") != -1
										|| extra.indexOf("3GNET") != -1 || extra.indexOf("CTNET") != -1) {
									netType = "net";
								} else {
									netType = "other";
								}
							}
						} else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
							// Connected types that are neither mobile nor Wi-Fi leave status as it
							// was, but still trigger both notifications below.
							status = NetworkStatus.WIFI;
						}
						// 通知spdy，网络环境改变
						try {
							// Each notification is guarded separately, so a failure in the SPDY
							// sender does not stop the monitor from being told.
							SpdyRequestSender.upNetWorkType(status);
						} catch (Throwable t) {
						}

						// 通知网络监控，网络状态已改变
						try {
							NetworkMonitor.NotifyNetworkStatusChanged(status);
						} catch (Throwable t) {
						}
					} else {
						status = NetworkStatus.NO;
						TBSdkLog.i("ANet.NetworkStatusHelper", "NO NETWORK");
						NetworkMonitor.NotifyNetworkStatusChanged(status);
					}
				}
			}
		};

		try {
			// The check always runs asynchronously, so status can still hold the old value right
			// after this returns; a rejected submission drops this check.
			HttpThreadPool.getDefaulThreadPoolExecutor().submit(runnable);
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		}
	}

	public static enum NetworkStatus {
		NONE, NO, GPRS, CDMA, EDGE, G3, G4, WIFI;

		public boolean is3G() {
			return this == G3;
		}

		public boolean is2G() {
			return this == GPRS || this == CDMA || this == EDGE;
		}

		public String getType() {
			// For example, EDGE gives "2G" and G4 gives "4G", while NONE, NO and WIFI return their
			// enum names.
			return is2G() ? "2G" : this == G3 ? "3G" : this == G4 ? "4G" : this.toString();
		}

	}


    @SuppressWarnings({"deprecation", "null"})
	public static HttpHost getHttpsProxyInfo(){
  		HttpHost httpHost=null;
  		if(appContext != null){
  			 // Before API 11, the proxy comes from the android.net.Proxy defaults, and only on an
  			 // available mobile network; from API 11 on, it comes from the https.proxyHost and
  			 // https.proxyPort system properties.
  			 if(Build.VERSION.SDK_INT<11){
  				 NetworkInfo networkInfo = null;
  				 try {
  					  networkInfo = ((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
  		         } catch (Exception e) {
  		        	 e.printStackTrace();
  		         }
  		        if ((networkInfo != null) && networkInfo.isAvailable() && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
  		        	//注意一定要做些针对低版本的兼容性处理
  		        	String proxyHost=android.net.Proxy.getDefaultHost();
  		        	int port=android.net.Proxy.getDefaultPort();
  		        	if(proxyHost != null){
  		        		httpHost=new HttpHost(proxyHost, port);
  		        	}
		        }
  	        }else{
  	        	 String proxyHost = System.getProperty("https.proxyHost");
                 String proxyPort = System.getProperty("https.proxyPort");
  	        	 //接入点网络
  	        	if(!TextUtils.isEmpty(proxyHost)){
  	        		try{
  	        			// A missing or non-numeric port throws NumberFormatException, which is
  	        			// caught and leaves the result null.
  	        			int port=Integer.parseInt(proxyPort);
  	        			httpHost=  new HttpHost(proxyHost, port);
  	        		}catch(NumberFormatException ce){
  	        		}
  	        	}
  	        }
  		}
  		return httpHost;
 	}

    @SuppressWarnings("deprecation")
	public static HttpHost getWifiProxy(){
  		HttpHost httpHost=null;
  		// Any status other than WIFI yields null, so IsProxy and getProxyType get a non-null proxy
  		// from here only on Wi-Fi.
  		if(status == NetworkStatus.WIFI){
  			 if(Build.VERSION.SDK_INT<11){
  				//低版本wifi网络
		    	 String proxyHost=android.net.Proxy.getDefaultHost();
		    	 int port=android.net.Proxy.getDefaultPort();
		    	 if(proxyHost != null){
		    		 httpHost=new HttpHost(proxyHost, port);
		    	 }
	         }else{
	                //注意一定要做些异常处理，端口可能为空或者不是数字。
	        	    try{
 	                 // The port is parsed before the host is checked, so a missing port yields
 	                 // null even when a host is set.
 	                 int port = Integer.parseInt(System.getProperty("http.proxyPort"));
 	                 String proxyHost = System.getProperty("http.proxyHost");
 	                 if(!StringUtils.isEmpty(proxyHost)){
 	                	 httpHost=  new HttpHost(proxyHost, port);
 	                 }
	        	    }catch(NumberFormatException ce){
	        	    }
	         }
  		}
  		return httpHost;
	}

}
