package com.ali.user.biz.autologin;

import com.ali.user.mobile.core.dataprovider.DataProviderFactory;
import com.alibaba.fastjson.JSONObject;

import mtopsdk.mtop.MtopBuilder;
import mtopsdk.mtop.builder.MtopBuilderFactory;
import mtopsdk.mtop.common.MtopNetworkProp;
import mtopsdk.mtop.domain.MethodEnum;
import mtopsdk.mtop.domain.MtopRequest;
import mtopsdk.mtop.domain.MtopResponse;

/**
 * The auto-login call: logs the user in again at the mtop gateway with the auto-login token the
 * last login gave. The reply's data.model is the new session (see
 * ComTaobaoMtopLoginMockLoginResponse).
 */
public class AutoLoginBusiness {

	public static final String API_NAME = "com.taobao.mtop.login.mockLogin";
	public static final String VERSION = "1.0";

	/**
	 * Sends the call on this thread and waits for the answer (never null). useSdkLogin does not
	 * change the call: what follows a failure is up to the caller.
	 */
	public MtopResponse autoLogin(String token, Long userId, boolean useSdkLogin, String apiRefererJson) {
		JSONObject data = new JSONObject();
		data.put("token", token);
		data.put("userId", String.valueOf(userId));
		data.put("apiReferer", apiRefererJson);
		MtopRequest request = new MtopRequest();
		request.setApiName(API_NAME);
		request.setVersion(VERSION);
		request.setData(data.toJSONString());
		MtopNetworkProp property = new MtopNetworkProp();
		property.setMethod(MethodEnum.POST);
		property.ttid = DataProviderFactory.getDataProvider().getTTID();
		// the sdk sends through the app's context
		MtopBuilderFactory.instance(DataProviderFactory.getApplicationContext());
		return new MtopBuilder(request, property, null, null).syncApiCall();
	}
}
