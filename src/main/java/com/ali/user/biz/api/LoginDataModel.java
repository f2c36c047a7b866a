/*
 * Public fields filled from the auto-login response; AutoLoginBiz reads them through the
 * response's "model" field, and expires and logintime stay 0 when absent.
 */
package com.ali.user.biz.api;

import java.util.Map;

public class LoginDataModel {
    
    public  String  ssoToken;
    public  String  autoLoginToken  = null;
    public  String[] cookies        = null;
    public  String ecode            = null;
    public  Map<String,Object> extendAttribute;
    public  long   expires          = 0L;
    public  long   logintime        = 0L;
    public  String headPicLink;
    public  String nick             = null;
    public  String sid              = null;
    public  String userId           = null;
    
}
