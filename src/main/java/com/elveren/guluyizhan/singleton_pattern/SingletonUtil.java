/*
 * Hands out one Utils instance, created when the class loads, through a static getter.
 */
package com.elveren.guluyizhan.singleton_pattern;

import com.elveren.guluyizhan.util.Utils;

public class SingletonUtil {
    private static final Utils utils = new Utils();

    private SingletonUtil() {
    }

    public static Utils getUtils() {
        return utils;
    }
}
