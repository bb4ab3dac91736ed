/*
 * Holds a vehicle-status response made of an error code, message and timestamp, plus a list of
 * ResultBean records. Each record carries power, window, lock, engine, AC mode and trunk states.
 * Every value is kept as a String exactly as set, with no parsing or validation, so interpretation
 * is left to callers such as RcAdapter.
 */
package com.elveren.guluyizhan.bean;

import java.util.List;

public class AIO {

    private String error_code;
    private String error_msg;
    private String ts;

    /**
     * Records of the response. RcAdapter reads only element 0, so a null or empty list there sends
     * it to its exception fallback.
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
     * One status record. Each flag is text rather than boolean, and RcAdapter hands five of these
     * fields to Utils.getState together with a category key to get display text.
     */
    public static class ResultBean {
        /**
         * ispoweron and iswindowopen are not read by RcAdapter, which uses iswindowmove for its
         * window cell.
         */
        private String ispoweron;
        private String iswindowmove;
        private String iswindowopen;
        private String iscentrallock;
        private String isenginerunning;
        private String acmode;
        private String istrunkopen;

        public String getIspoweron() {
            return ispoweron;
        }

        public void setIspoweron(String ispoweron) {
            this.ispoweron = ispoweron;
        }

        public String getIswindowmove() {
            return iswindowmove;
        }

        public void setIswindowmove(String iswindowmove) {
            this.iswindowmove = iswindowmove;
        }

        public String getIswindowopen() {
            return iswindowopen;
        }

        public void setIswindowopen(String iswindowopen) {
            this.iswindowopen = iswindowopen;
        }

        public String getIscentrallock() {
            return iscentrallock;
        }

        public void setIscentrallock(String iscentrallock) {
            this.iscentrallock = iscentrallock;
        }

        public String getIsenginerunning() {
            return isenginerunning;
        }

        public void setIsenginerunning(String isenginerunning) {
            this.isenginerunning = isenginerunning;
        }

        public String getAcmode() {
            return acmode;
        }

        public void setAcmode(String acmode) {
            this.acmode = acmode;
        }

        public String getIstrunkopen() {
            return istrunkopen;
        }

        public void setIstrunkopen(String istrunkopen) {
            this.istrunkopen = istrunkopen;
        }
    }
}
