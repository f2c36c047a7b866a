package com.ali.user.mobile.app.service;

import com.ali.user.mobile.api.model.Result;

/** The gateway's login tokens for another app of the maker, for the logged-in session. */
public interface ApplyTokenService {

    Result<String> applyToken(String appKey, String ttid, String sid);
}
