/*
 * Holds a response whose result is a single string. All four fields are set only through the
 * constructor, and no accessors are declared.
 */
package com.elveren.guluyizhan.bean;

public class WakeUp {
    private String error_code;
    private String error_msg;
    private String ts;
    private String result;

    public WakeUp(String error_code, String error_msg, String ts, String result) {
        this.error_code = error_code;
        this.error_msg = error_msg;
        this.ts = ts;
        this.result = result;
    }
}
