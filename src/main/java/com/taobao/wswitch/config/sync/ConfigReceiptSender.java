/*
 * Sends delivery receipts for config groups to the server. Both doReceipt overloads first check
 * whether the item's status asks for a receipt. If it does, they build a ReceiptInfo holding the
 * group, version, current time, id and an error string. configReceiptRequest then posts it
 * asynchronously with the container's token and a ReceiptRequest callback.
 */
package com.taobao.wswitch.config.sync;

import com.taobao.wswitch.container.ConfigContainer;
import com.taobao.wswitch.model.ConfigFile;
import com.taobao.wswitch.model.ConfigReceiptInputDO;
import com.taobao.wswitch.model.ReceiptInfo;
import com.taobao.wswitch.model.XcommandInfo;
import com.taobao.wswitch.util.ConfigParser;

import mtopsdk.mtop.common.MtopNetworkProp;
import mtopsdk.mtop.domain.MethodEnum;
import mtopsdk.mtop.domain.MtopRequest;

/**
 * 生成获取配置文件内容RequestInfo请求回执
 */
public class ConfigReceiptSender {

    public static synchronized void configReceiptRequest(ReceiptInfo receiptInfo) {
        // A null version or id is sent as null, not as the text "null".
        ConfigReceiptInputDO crido = new ConfigReceiptInputDO(receiptInfo.getG(),
                receiptInfo.getV() != null ? String.valueOf(receiptInfo.getV()) : null,
                ConfigContainer.getInstance().getTokenValue(), receiptInfo.getI() != null ? String.valueOf(receiptInfo
                        .getI()) : null, receiptInfo.getE());
        MtopRequest request = mtopsdk.mtop.util.MtopConvert.inputDoToMtopRequest(crido);
        MtopNetworkProp requestProp = new MtopNetworkProp();
        requestProp.setMethod(MethodEnum.POST);
        mtopsdk.mtop.MtopBuilder invokeBuilder = new mtopsdk.mtop.MtopBuilder(request, requestProp, null, null);
        invokeBuilder.setContext(new Object());

        invokeBuilder.setCallback(new ReceiptRequest(receiptInfo));
        invokeBuilder.asyncApiCall();
    }

	public static void doReceipt(XcommandInfo xcmd, String e) {
		// No receipt is sent unless the command's status calls for one.
		if (ConfigParser.isReceiptedNeeded(xcmd.getS())) {
		    ReceiptInfo receiptInfo = new ReceiptInfo(xcmd.getG(),
		    		ConfigParser.toLong(xcmd.getV(), null),
		    		System.currentTimeMillis(),
		    		Long.valueOf(xcmd.getI()), e);
		    configReceiptRequest(receiptInfo);
		}
	}
	
	/**
	 * e is null when the config parsed; ConfigSyncCallback passes an error code when download or
	 * parsing failed.
	 */
	public static void doReceipt(ConfigFile cf, String e) {
		if (ConfigParser.isReceiptedNeeded(cf.getStatus())) {
		    ReceiptInfo receiptInfo = new ReceiptInfo(cf.getName(),
		    		Long.valueOf(cf.getVersion()), System.currentTimeMillis(),
		    		cf.getId(), e);
		    configReceiptRequest(receiptInfo);
		}
	}

}
