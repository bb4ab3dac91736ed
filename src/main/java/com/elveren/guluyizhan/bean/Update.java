/*
 * Read-only shape of an update reply: an error code and message, plus result entries that each
 * hold a size and a URL, all kept as strings. A getter returns null for any field the parsed data
 * lacked.
 */
package com.elveren.guluyizhan.bean;

import java.util.List;

public class Update {

    private String error_code;
    private String error_msg;

    private List<ResultBean> result;

    public String getError_code() {
        return error_code;
    }

    public String getError_msg() {
        return error_msg;
    }

    public List<ResultBean> getResult() {
        return result;
    }

    public static class ResultBean {
        private String size;
        private String url;

        public String getSize() {
            return size;
        }

        public String getUrl() {
            return url;
        }
    }
}
