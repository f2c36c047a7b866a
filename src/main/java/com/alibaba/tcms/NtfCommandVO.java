/*
 * Holder filled by DefaultClientManager.convert2NtfVO; unset fields stay 0 or null.
 */
package com.alibaba.tcms;

public class NtfCommandVO {

    public int code;

    public int param;

    public String options;
}
