/*
 * A Future that is already complete, used when a request is made while there is no network. The
 * constructor reports the failure to the connection callback and the statistics listener at once,
 * and both get methods return the same response without waiting.
 */
package anetwork.channel.anet;

import anetwork.channel.Response;
import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.aidl.NetworkResponse;
import anetwork.channel.statist.ConnectionCallback;
import anetwork.channel.statist.ResponseStatistics;
import anetwork.channel.statist.StatisticData;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class NoNetworkFuture implements Future<Response> {
    NetworkResponse response = null;
    /**
     * statusCode is used only in the finish event; the response itself is always -1.
     * AnetRequestSender passes -1, so the two agree.
     */
    public NoNetworkFuture(int statusCode, ResponseStatistics statistic,ConnectionCallback connectionCallback){
        StatisticData data = null;
        response = new NetworkResponse(-1);

        // Without a statistics listener nothing is reported. Without a connection callback the
        // finish event is still sent, with null data.
        if(statistic != null){
            if (connectionCallback != null) {
                connectionCallback.onException("NO_NET");
                data = connectionCallback.getStatisticData();
            }
            statistic.onFinish(new DefaultFinishEvent(statusCode, data));
        }
    }
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // It is already done, so it cannot be cancelled.
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public Response get() throws InterruptedException, ExecutionException {
        return response;
    }

    @Override
    public Response get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return response;
    }
}
