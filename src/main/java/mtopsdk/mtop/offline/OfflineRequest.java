/*
 * Packages an MTOP request, its network properties and its full base URL so that a request made
 * while offline can be stored as bytes and rebuilt later. The constructor copies the three values
 * from a builder. toByteArray and fromByteArray turn an instance into Java-serialized bytes and
 * back, and getMtopProxy builds a fresh builder from the restored values for sending.
 */
package mtopsdk.mtop.offline;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import mtopsdk.common.util.TBSdkLog;
import mtopsdk.mtop.MtopBuilder;
import mtopsdk.mtop.common.MtopNetworkProp;
import mtopsdk.mtop.domain.MtopRequest;

/**
 * Description: 封装离线请求，离线请求真正入队列的是这个类的对象
 */
class OfflineRequest implements Serializable {

    public static final String TAG = "OfflineRequest";

    private MtopRequest request;

    private MtopNetworkProp networkProp;

    private String fullBaseUrl;


    /**
     * Instantiates a new Offline request.
     *
     * @param builder the builder
     */
    public OfflineRequest(MtopBuilder builder) {
        this.request = builder.mtopRequest;
        this.networkProp = builder.property;
        this.fullBaseUrl = builder.getFullBaseUrl();
    }

    /**
     * 得到 MtopBuilder代理对象
     *
     * @return Mtop proxy
     */
    public MtopBuilder getMtopProxy() {
        // The two null arguments leave those constructor parameters unset. The base URL is set
        // afterwards so the rebuilt builder uses the same stored URL as the original.
        MtopBuilder mtopBuilderProxy = new MtopBuilder(request, networkProp, null, null);
        mtopBuilderProxy.setFullBaseUrl(fullBaseUrl);
        return mtopBuilderProxy;
    }


    /**
     * Returns null instead of throwing when serialization fails. saveRequest treats null as a
     * failed save.
     */
    public static byte[] toByteArray(OfflineRequest offlineRequest) {
        byte[] result = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos;
        try {
            oos = new ObjectOutputStream(baos);
            oos.writeObject(offlineRequest);
            result = baos.toByteArray();
        } catch (IOException e) {
            TBSdkLog.e(TAG, "write offline request to stream failed --" + e.toString());
        } finally {
            try {
                baos.close();
            } catch (IOException e2) {
                //ignore error
            }
        }
        return result;
    }

    /**
     * Any exception, such as a bad cast or a class that cannot be resolved, is logged and yields
     * null, so a corrupt stored entry reads as no request.
     */
    public static OfflineRequest fromByteArray(byte[] offlineRequestByteArray) {
        OfflineRequest result = null;
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(offlineRequestByteArray);
        ObjectInputStream objectInputStream;
        try {
            objectInputStream = new ObjectInputStream(byteArrayInputStream);
            result = (OfflineRequest) objectInputStream.readObject();
        } catch (Exception e) {
            TBSdkLog.e(TAG, "read offline request from stream failed --" + e.toString());
        } finally {
            try {
                byteArrayInputStream.close();
            } catch (IOException e2) {
                //ignore error
            }
        }
        return result;
    }
}
