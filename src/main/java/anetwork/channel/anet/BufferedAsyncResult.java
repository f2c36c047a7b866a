/*
 * Builds a complete NetworkResponse in memory on top of AsyncResult's completion tracking. Body
 * chunks are appended to a byte buffer, headers and the status code are copied as they arrive, and
 * the buffer is moved into the response when the data ends or the stream closes with SPDY_OK.
 * Failure, cancel and close callbacks set negative status codes before the base class marks the
 * task done. Each update is guarded by done, so the response stays as it was at finish. get waits
 * on the inherited latch up to a timeout and returns the response with the statistics attached.
 */
package anetwork.channel.anet;

import anetwork.channel.Response;
import anetwork.channel.aidl.NetworkResponse;
import anetwork.channel.entity.RequestEntity;
import anetwork.channel.statist.ConnectionCallback;
import anetwork.channel.statist.ResponseStatistics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import mtopsdk.common.util.TBSdkLog;

import org.android.spdy.SpdyStatusCode;

public class BufferedAsyncResult extends AsyncResult {

    /**
     * Starts at -10, so a response that never receives another status reads -10.
     */
    private NetworkResponse response = new NetworkResponse(-10);
    /**
     * Collects body chunks until closeTmpStream copies them into response and sets this field to
     * null.
     */
    protected ByteArrayOutputStream buffer = new ByteArrayOutputStream();


    public BufferedAsyncResult(RequestEntity request, ResponseStatistics statistics, ConnectionCallback connectionCallback) {
        super(request, statistics, connectionCallback);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
       if (!done) {
           // The status is changed only while pending, so a finished response keeps its real
           // status.
           response.setStatusCode(-5);
       }
       return super.cancel(mayInterruptIfRunning);
    }

    @Override
    public Response get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (done) {
        	response.setStatisticData(statistic.getStatisticData());
            return response;
        }else {
            // If the response does not complete before the timeout, TimeoutException is thrown.
            if (!doneLatch.await(timeout, unit)) {
                throw new TimeoutException();
            }
            // doFinish runs on the calling thread after the latch opens; its own done check skips
            // the status update if a callback has already finished the task.
            doFinish();
            done = true;
        	response.setStatisticData(statistic.getStatisticData());
            return response;
        }
    }

    @Override
    public Response get() throws InterruptedException, ExecutionException {
        Response response = null;
        try {
            // Waits at most 20 seconds. A timeout gives null instead of a response.
            response = get(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the thread's interrupt flag before rethrowing, so code further up still
            // sees the interrupt.
            Thread.currentThread().interrupt();
            throw e;
        } catch (ExecutionException e) {
            throw e;
        } catch (TimeoutException e) {
        } catch (Exception e) {
            // Any other failure is wrapped so that callers only have to handle ExecutionException.
            throw new ExecutionException(e);
        }
        return response;

    }

    @Override
    public void onDataReceiveSize(int i, int i1, int i2, byte[] bytes) {
        // Chunks that arrive after finish are dropped.
        if (!done) {
            try {
                buffer.write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        super.onDataReceiveSize(i, i1, i2, bytes);
    }

    @Override
    public void onDataFinished() {
        // The body is moved into the response before the base hook runs.
        closeTmpStream();
        super.onDataFinished();
    }

    @Override
    public void onResponseCode(int responseCode, Map<String, List<String>> headers) {
        super.onResponseCode(responseCode, headers);

        // Headers and the inherited statusCode are copied only while the task is still pending.
        if (!done) {
            response.setConnHeadFields(headers);
            response.setStatusCode(statusCode);
        }
    }

    @Override
    public void onStreamCloseCallback(SpdyStatusCode spdyStatusCode) {
        if (!done) {
            if (spdyStatusCode != null) {
                TBSdkLog.i("ANet.AResult", "statusCode:" + spdyStatusCode);

                // Example: SPDY_OK moves the buffered body into the response,
                // SPDY_STREAM_REQUESTCANCELLED sets -5, and any other code sets -9. A null code
                // changes nothing.
                switch (spdyStatusCode) {
                    case SPDY_OK:
                        closeTmpStream();
                        break;
                    case SPDY_STREAM_REQUESTCANCELLED:
                        response.setStatusCode(-5);
                        break;
                    default:
                        response.setStatusCode(-9);
                        break;
                }
            }
        }
        // Always delegates, so the base class marks the task done and releases waiters whatever
        // the code was.
        super.onStreamCloseCallback(spdyStatusCode);
    }

    @Override
    public void onSessionFailed(int errorCode) {
        if(!done){
            // Example mapping: -2035 becomes -13, -2005 becomes -5, and any other code such as -1
            // becomes -11. The value is also kept in statusCode.
            if(errorCode == -2035){
                statusCode = -13;
            }else if(errorCode == -2005){
                statusCode = -5;
            }else{
                statusCode = -11;
            }
            response.setStatusCode(statusCode);
        }
        super.onSessionFailed(errorCode);
    }

    @Override
    public void doFinish() {
        TBSdkLog.i("ANet.AResult", "[doFinish]");

        if (!done) {
            // An unset status of -1 is recorded as -10.
            if(statusCode == -1){
                statusCode = -10;
            }
            response.setStatusCode(statusCode);
        }
        super.doFinish();
    }

    private void closeTmpStream(){
        // Runs at most once: the buffer is nulled after the copy, and the done check stops it
        // after finish. Example: three 512-byte chunks give a 1536-byte body and contentLength
        // 1536.
        if (!done && buffer != null) {
            byte[] data = buffer.toByteArray();
            response.setBytedata(data);
            contentLength = data.length;

            try {
                buffer.close();
                buffer = null;
            } catch (Exception e) {
            }
        }
    }
}
