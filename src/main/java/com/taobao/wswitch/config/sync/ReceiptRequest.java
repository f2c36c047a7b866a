/*
 * MTOP callback for a detailed status receipt. When the call finishes it logs the result, and on
 * an API failure it hands its ReceiptInfo to ReceiptStore. A null event or a null response is only
 * logged.
 */
package com.taobao.wswitch.config.sync;

import com.taobao.wswitch.model.ReceiptInfo;
import com.taobao.wswitch.util.ConfigLogger;
import com.taobao.wswitch.util.ReceiptStore;

import mtopsdk.mtop.common.DefaultMtopCallback;
import mtopsdk.mtop.common.MtopFinishEvent;
import mtopsdk.mtop.domain.MtopResponse;

/**
 * MTOP详细状态回执通信类
 */
class ReceiptRequest extends DefaultMtopCallback {
    /** 开关信息*/
    private ReceiptInfo receiptInfo;

    public ReceiptRequest(ReceiptInfo receiptInfo) {
        // The stored info is only read in the failure branch of onFinished; it is not copied.
        this.receiptInfo=receiptInfo;
    }

    @Override
    public void onFinished(MtopFinishEvent mtopFinishEvent, Object context) {
        super.onFinished(mtopFinishEvent, context);
        if (mtopFinishEvent == null || mtopFinishEvent.getMtopResponse() == null) {
            ConfigLogger.Loge("ConfigContainer",
                    "invalid MtopFinishEvent or MtopResponse ");
            return;
        }
        ConfigLogger
                .Logd("ConfigContainer",
                        "XcmdReceiptRequest onFinished");
        MtopResponse response = mtopFinishEvent.getMtopResponse();
        // Only a response with isApiSuccess false stores the receipt; a success or a null event
        // leaves ReceiptStore untouched.
        if (response.isApiSuccess()) {
            ConfigLogger.Logd("ConfigContainer", "xcmd detail receipt success!");
        } else {
            ConfigLogger.Logd("ConfigContainer", "xcmd result receipt fail," + "detail:"
                    + response.getRetCode() + "," + response.getRetMsg());
            ReceiptStore.addReceipt(receiptInfo);
        }
    }
}
