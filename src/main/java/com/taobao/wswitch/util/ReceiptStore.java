package com.taobao.wswitch.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.taobao.wswitch.model.ReceiptInfo;

import java.util.ArrayList;
import java.util.List;

import mtopsdk.common.util.StringUtils;

/**
 * Receipts that could not be delivered, kept (SharedPreferences "wswitch_receipt_&lt;appKey&gt;") until
 * they go along with the next detail request.
 */
public class ReceiptStore {
    private static SharedPreferences store;

    public static synchronized void init(Context context, String appKey) {
        if (context != null && !StringUtils.isBlank(appKey)) {
            store = context.getSharedPreferences("wswitch_receipt_" + appKey, Context.MODE_PRIVATE);
        }
    }

    public static synchronized void addReceipt(ReceiptInfo receipt) {
        if (store == null || receipt == null) {
            return;
        }
        List<ReceiptInfo> receipts = load();
        receipts.add(receipt);
        store.edit().putString("receipts", JSON.toJSONString(receipts)).commit();
    }

    /**
     * The kept receipts as a JSON list, or null when there are none; they are dropped from the
     * store.
     */
    public static synchronized String getAndClearReceiptInfoListInJson() {
        if (store == null) {
            return null;
        }
        List<ReceiptInfo> receipts = load();
        store.edit().remove("receipts").commit();
        return receipts.isEmpty() ? null : JSON.toJSONString(receipts);
    }

    private static List<ReceiptInfo> load() {
        String json = store.getString("receipts", null);
        List<ReceiptInfo> receipts = null;
        try {
            receipts = json == null ? null : JSON.parseArray(json, ReceiptInfo.class);
        } catch (Exception e) {
            ConfigLogger.Loge("ConfigContainer", "bad receipts dropped: " + json);
        }
        return receipts == null ? new ArrayList<ReceiptInfo>() : new ArrayList<ReceiptInfo>(receipts);
    }
}
