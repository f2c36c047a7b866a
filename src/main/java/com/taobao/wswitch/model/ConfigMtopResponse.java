package com.taobao.wswitch.model;

import mtopsdk.mtop.domain.BaseOutDo;

/**
 * The config centre's replies: data is text (a token string, or the detail's file list).
 */
public class ConfigMtopResponse extends BaseOutDo {
    private String data;

    @Override
    public String getData() {
        return data;
    }
}
