/*
 * Holds the SDK version as a single int constant, which PushConstant inherits.
 */
package com.alibaba.tcms;

public class PushVersion {

    // 版本号，使用16进制
    public final static int XPUSH_SDK_VERSION = 0xdab87c;

}
