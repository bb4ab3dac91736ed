/*
 * Read-only shape of a token reply: an error code string plus result entries, each holding one
 * access token. With no setters, only reflection-based parsing can fill it.
 */
package com.elveren.guluyizhan.bean;

import java.util.List;

public class Token {

    private String error_code;

    private List<ResultBean> result;

    public String getError_code() {
        return error_code;
    }

    public List<ResultBean> getResult() {
        return result;
    }

    public static class ResultBean {
        private String access_token;

        public String getAccess_token() {
            return access_token;
        }
    }
}
