package mtopsdk.mtop.util;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import mtopsdk.common.util.TBSdkLog;
import mtopsdk.mtop.domain.BaseOutDo;
import mtopsdk.mtop.domain.MtopRequest;
import mtopsdk.mtop.domain.MtopResponse;

/**
 * Turns input objects into requests and the gateway's JSON replies into output objects.
 */
public class MtopConvert {
    private static final String TAG = "mtopsdk.MtopConvert";

    /**
     * The object's static API_NAME, VERSION, NEED_ECODE and NEED_SESSION fields name the API; its
     * other non-null, non-static fields (its own and inherited) become the data, a JSON object keyed
     * by field name. Null for a null object.
     */
    public static MtopRequest inputDoToMtopRequest(Object inputDo) {
        if (inputDo == null) {
            return null;
        }
        MtopRequest request = new MtopRequest();
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        Set<String> staticNames = new HashSet<String>();
        for (Class<?> c = inputDo.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (field.isSynthetic() || Modifier.isTransient(mod)) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object value = field.get(Modifier.isStatic(mod) ? null : inputDo);
                    String name = field.getName();
                    if (!Modifier.isStatic(mod)) {
                        if (value != null && !data.containsKey(name)) {
                            data.put(name, value);
                        }
                    } else if (!staticNames.add(name)) {
                        continue;
                    } else if ("API_NAME".equals(name)) {
                        request.setApiName(String.valueOf(value));
                    } else if ("VERSION".equals(name)) {
                        request.setVersion(String.valueOf(value));
                    } else if ("NEED_ECODE".equals(name)) {
                        request.setNeedEcode(Boolean.TRUE.equals(value));
                    } else if ("NEED_SESSION".equals(name)) {
                        request.setNeedSession(Boolean.TRUE.equals(value));
                    }
                } catch (Exception e) {
                    TBSdkLog.e(TAG, "[inputDoToMtopRequest] field " + field.getName(), e);
                }
            }
        }
        request.setData(JSON.toJSONString(data));
        return request;
    }

    /**
     * The reply's JSON as an object of outClass (a BaseOutDo); null when there is no reply body or
     * it does not parse into that class.
     */
    public static BaseOutDo mtopResponseToOutputDO(MtopResponse response, Class<?> outClass) {
        if (response == null || response.getBytedata() == null || outClass == null) {
            return null;
        }
        try {
            Object out = JSON.parseObject(new String(response.getBytedata(), "UTF-8"), outClass);
            return out instanceof BaseOutDo ? (BaseOutDo) out : null;
        } catch (Exception e) {
            TBSdkLog.e(TAG, "[mtopResponseToOutputDO] " + outClass.getName(), e);
            return null;
        }
    }
}
