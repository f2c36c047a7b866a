package com.alibaba.tcms;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Outcome of a push command: code 0 is success, any other code a failure (a fresh result is a
 * failure until a code is set). toString() is the JSON that carries it from TCMSService to the
 * client, {"code":..,"msg":..,"data":..}, which TCMResultParser reads back.
 */
public class TCMResult<T> {
    private int code = -1;
    private String msg;
    private T data;

    public TCMResult() {
    }

    public TCMResult(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setData(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            if (msg != null) {
                json.put("msg", msg);
            }
            if (data != null) {
                // numbers and booleans stay JSON values; anything else travels as its text
                json.put("data", data instanceof Number || data instanceof Boolean ? data : data.toString());
            }
        } catch (JSONException e) {
            // keys are fixed and values are plain, so put does not fail
        }
        return json.toString();
    }
}
