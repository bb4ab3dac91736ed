/*
 * Holds app-wide constants: two backend base addresses, the app id and secret values, drawer
 * intent key and values, and a cache key name.
 */
package com.elveren.guluyizhan.global_parameter;

public class GlobalParameter {
    public static final String TOKEN_TYPE = "0";

    // 特别注意：INNER_Base_URL和RELEASE_Base_URL第一层url（baseUrl）都必须以‘/’结尾！
    public static final String INNER_Base_URL = "http://test.backend.example:7070/";

    public static final String RELEASE_Base_URL = "http://api.backend.example:7070/";

    /**
     * Mutable and starts at the test address; GetToken appends "token?..." directly to it, so
     * whichever address it holds must end with '/'.
     */
    public static String Base_URL = INNER_Base_URL;

    public static final String APPID = "YOUR_APP_ID";
    public static final String SECRET = "YOUR_APP_SECRET";

    //intent key
    public static final String INTENT_KEY_DRAW = "DrawerLayout";
    //intent value
    public static final String INTENT_VALUE_DRAW_START = "1";
    public static final String INTENT_VALUE_DRAW_END = "0";

    public static final String SID_MOBILE_TOKEN_CACHE = "SID_MOBILE_TOKEN";

}
