package com.taobao.wireless.security.sdk.datacollection;

/** Stand-in for the security guard's data collection component. */
public interface IDataCollectionComponent {
    boolean setNick(String nick);
}
