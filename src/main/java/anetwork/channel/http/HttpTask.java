/*
 * Runs one request to completion on the calling thread, calling ConnectionHelper.connect again
 * until no redirect or retry is due. call lets the task run in an executor and returns what sync
 * returns. Finish events go to the connection callback and then to the response statistics before
 * the response is built.
 */
package anetwork.channel.http;

import android.os.Handler;

import anetwork.channel.Response;
import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.aidl.NetworkResponse;
import anetwork.channel.aidl.ParcelableNetworkListener;
import anetwork.channel.aidl.ParcelableObject;
import anetwork.channel.entity.ConnectResult;
import anetwork.channel.entity.RequestEntity;
import anetwork.channel.entity.RequestTask;

import java.util.concurrent.Callable;

import mtopsdk.common.util.TBSdkLog;

public class HttpTask extends RequestTask implements Callable<Response> {

    public HttpTask(RequestEntity request, ParcelableObject object, Handler handler, ParcelableNetworkListener listener) {
        super(request, object, handler, listener);
    }

    /**
     * Both flags are reset each pass, so the loop ends only when the latest result asks for
     * neither. A redirect in a result takes precedence over its retry flag; retries use the domain
     * URL and stop once isAllowRetry turns false, while a forced retry after an IP 500 skips that
     * check.
     */
    public NetworkResponse sync() {
        ConnectResult result;
        boolean needRetry;
        boolean isRedirectAndNeedRetry; // follow

        do {
            needRetry = false;
            isRedirectAndNeedRetry = false;
            result = ConnectionHelper.connect(request, responseStatistics, connectionCallback);
                
            if (request.getFollowRedirects() && result.isNeedRedirect() && request.isNeedRedirect()){ //need redirect
                    request.increaseRedirectTime();
                    isRedirectAndNeedRetry = true;
            }
           if (!isRedirectAndNeedRetry && result.getNeedRetry()) {// retry
                    if (request.isAllowRetry()) {
                        request.setIpRequest(false);
                        request.increaseRetryTime();
                        needRetry = true;
                    }
                    //set client retrytimes =currentRetryTimes to StatisticData
                    if(connectionCallback.getStatisticData()!=null){
                        connectionCallback.getStatisticData().retryTime = (request.getCurrentRetryTimes());
                    }
            }
            if(result.isForceRetry()){
                TBSdkLog.i("ANet.HttpTask", "ip请求异常，自动降级到域名重试");
                needRetry = true;
            }
        } while (isRedirectAndNeedRetry || needRetry);

        // An interrupted thread turns the code of the last attempt into -5.
        if (Thread.currentThread().isInterrupted()) result.setHttpCode(-5);//set InterruptCode =-5

        DefaultFinishEvent event = new DefaultFinishEvent(result.getHttpCode(), connectionCallback.getStatisticData());
        // real send msg to client
        connectionCallback.onFinish(event);
        responseStatistics.onFinish(event);

        NetworkResponse fr = new NetworkResponse(result.getHttpCode(), result.getOut(), result.getHeader());
        fr.setStatisticData(connectionCallback.getStatisticData());
        return fr;
    }
    
    @Override
    public Response call() throws Exception {
        return sync();
    }

}
