/*
 * Read-only shape of a reply holding a list of entries, each with acmode, actemp and acstate kept
 * as plain strings, so any numeric meaning is left to whoever reads them.
 */
package com.elveren.guluyizhan.bean.carInfomatipon;

import java.util.List;

public class Acstate {

    private List<ResultBean> result;

    public List<ResultBean> getResult() {
        return result;
    }

    public static class ResultBean {
        private String acmode;
        private String actemp;
        private String acstate;

        public String getAcmode() {
            return acmode;
        }

        public String getActemp() {
            return actemp;
        }

        public String getAcstate() {
            return acstate;
        }
    }
}
