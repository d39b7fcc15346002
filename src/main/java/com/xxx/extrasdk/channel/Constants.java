/*
 * Static app identifiers for the WeChat, QQ and Alipay channels, plus a file provider authority.
 */
package com.xxx.extrasdk.channel;

public class Constants {
    public static String Wechat_APP_ID  = "YOUR_WECHAT_APP_ID";
    public static String QQ_APP_ID = "YOUR_QQ_APP_ID";
    public static String Alipay_APP_ID;
    public static final String APP_AUTHORITIES = "com.tencent.sample.fileprovider";
}
