/*
 * Hands out one ConnectionUtil, created when the class loads, through a static getter; the private
 * constructor blocks other instances.
 */
package com.elveren.guluyizhan.singleton_pattern;

import com.elveren.guluyizhan.util.ConnectionUtil;

public class RequestUtil {

    private static final ConnectionUtil connectionUtil = new ConnectionUtil();

    private RequestUtil() {
    }

    public static ConnectionUtil getConnectionUtil() {
        return connectionUtil;
    }
}
