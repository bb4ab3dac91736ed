/*
 * Holds a permission response with the same envelope as AIO. Each ResultBean keeps one string flag
 * per named remote function, such as central lock, engine, AC, windows, tracking, trunk and
 * sunroof. The outer class and ResultBean both implement Serializable, so the whole response can
 * be put into an Intent extra or Bundle, or written with object streams.
 */
package com.elveren.guluyizhan.bean;

import java.io.Serializable;
import java.util.List;

public class UserPermission implements Serializable {

    private String error_code;
    private String error_msg;
    private String ts;

    /**
     * Serializing this object also serializes the list, so the list implementation and every
     * element must be serializable or writing fails.
     */
    private List<ResultBean> result;

    public String getError_code() {
        return error_code;
    }

    public void setError_code(String error_code) {
        this.error_code = error_code;
    }

    public String getError_msg() {
        return error_msg;
    }

    public void setError_msg(String error_msg) {
        this.error_msg = error_msg;
    }

    public String getTs() {
        return ts;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }

    public List<ResultBean> getResult() {
        return result;
    }

    public void setResult(List<ResultBean> result) {
        this.result = result;
    }

    /**
     * ResultBean implements Serializable as well because list elements are written with the outer
     * object. A non-serializable element would raise NotSerializableException.
     */
    public static class ResultBean implements Serializable {
        /**
         * Each flag is an independent string, and nothing in the class relates one field's value
         * to another's.
         */
        private String CENTRAL_LOCK;
        private String ENGINE;
        private String AC;
        private String AC_PM;
        private String AC_SEAT;
        /**
         * WINDOW_UP and WINDOW_DOWN are separate fields, as are TRUNK_OPEN and TRUNK_CLOSE.
         * Setting one of a pair leaves the other unchanged.
         */
        private String WINDOW_UP;
        private String WINDOW_DOWN;
        private String TRACKING;
        private String TRUNK_OPEN;
        private String TRUNK_CLOSE;
        private String SUNROOF;

        public String getCENTRAL_LOCK() {
            return CENTRAL_LOCK;
        }

        public void setCENTRAL_LOCK(String CENTRAL_LOCK) {
            this.CENTRAL_LOCK = CENTRAL_LOCK;
        }

        public String getENGINE() {
            return ENGINE;
        }

        public void setENGINE(String ENGINE) {
            this.ENGINE = ENGINE;
        }

        public String getAC() {
            return AC;
        }

        public void setAC(String AC) {
            this.AC = AC;
        }

        public String getAC_PM() {
            return AC_PM;
        }

        public void setAC_PM(String AC_PM) {
            this.AC_PM = AC_PM;
        }

        public String getAC_SEAT() {
            return AC_SEAT;
        }

        public void setAC_SEAT(String AC_SEAT) {
            this.AC_SEAT = AC_SEAT;
        }

        public String getWINDOW_UP() {
            return WINDOW_UP;
        }

        public void setWINDOW_UP(String WINDOW_UP) {
            this.WINDOW_UP = WINDOW_UP;
        }

        public String getWINDOW_DOWN() {
            return WINDOW_DOWN;
        }

        public void setWINDOW_DOWN(String WINDOW_DOWN) {
            this.WINDOW_DOWN = WINDOW_DOWN;
        }

        public String getTRACKING() {
            return TRACKING;
        }

        public void setTRACKING(String TRACKING) {
            this.TRACKING = TRACKING;
        }

        public String getTRUNK_OPEN() {
            return TRUNK_OPEN;
        }

        public void setTRUNK_OPEN(String TRUNK_OPEN) {
            this.TRUNK_OPEN = TRUNK_OPEN;
        }

        public String getTRUNK_CLOSE() {
            return TRUNK_CLOSE;
        }

        public void setTRUNK_CLOSE(String TRUNK_CLOSE) {
            this.TRUNK_CLOSE = TRUNK_CLOSE;
        }

        public String getSUNROOF() {
            return SUNROOF;
        }

        public void setSUNROOF(String SUNROOF) {
            this.SUNROOF = SUNROOF;
        }
    }
}
