package mtopsdk.mtop.transform.convert;

import anetwork.channel.Param;
import anetwork.channel.Request;
import anetwork.channel.entity.RequestImpl;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mtopsdk.common.util.TBSdkLog;
import mtopsdk.mtop.MtopBuilder;
import mtopsdk.mtop.domain.MethodEnum;
import mtopsdk.mtop.domain.MtopRequest;
import mtopsdk.mtop.protocol.ParamReader;
import mtopsdk.mtop.transform.body.GzipBodyHandlerFactory;

/**
 * Turns a call into an anetwork request to the gateway: GET puts the parameters in the query of
 * the builder's base URL, POST sends them form-encoded in the body, gzipped from the gzip
 * threshold on.
 */
public class NetworkConverter extends RequestConverter {

    /**
     * Null when the URL cannot be built.
     *
     * @param params the call's parameters; the sdk properties are added to them
     */
    @Override
    public Request convert(MtopBuilder mtopBuilder, Map<String, ParamReader> params) {
        MtopRequest mtopRequest = mtopBuilder.getMtopRequest();
        appendMtopSdkProperty(params);
        List<Param> paramList = createRequestParams(params);
        Map<String, String> headers = new HashMap<String, String>(mtopBuilder.getProperty().requestHeaders);
        appendUnitHeader(headers);

        boolean post = MethodEnum.POST == mtopBuilder.getProperty().getMethod();
        URL url = initUrl(mtopBuilder.getFullBaseUrl(), post ? null : paramList);
        url = replaceUrlWithUnit(url, mtopRequest.getApiName(), mtopRequest.getVersion());
        if (url == null) {
            TBSdkLog.e("mtopsdk.NetworkConverter", "[convert] no url for " + mtopRequest);
            return null;
        }
        RequestImpl request = new RequestImpl(url);
        if (post) {
            request.setMethod(MethodEnum.POST.getMethod());
            headers.put("content-type", "application/x-www-form-urlencoded;charset=UTF-8");
            byte[] body = createParamPostData(paramList, "utf-8");
            // the factory announces a gzipped body in the headers, so they are set after it
            request.setBodyHandler(new GzipBodyHandlerFactory(body, getGzipThreshold(), headers).createBodyHandler());
        }
        request.setHeaders(createRequestHeaders(headers));
        configureSsl(request, mtopBuilder);
        return request;
    }
}
