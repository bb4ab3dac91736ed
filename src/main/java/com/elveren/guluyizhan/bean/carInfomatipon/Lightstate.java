/*
 * Holds a parsed reply about vehicle lights: an error code, an error message, a ts value and a
 * list of ResultBean entries, each with one String per lamp. Plain getters and setters are its
 * only behavior. The fields carry no annotations, so a reflective mapper such as Gson would fill
 * them by matching field names like error_code to reply keys.
 */
package com.elveren.guluyizhan.bean.carInfomatipon;

import java.util.List;

public class Lightstate {

    private String error_code;
    private String error_msg;
    private String ts;
    /**
     * Stays null until setResult runs; getResult hands back the same list object, so changes made
     * through it show here.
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
     * Static nested, so a mapper can build entries without an enclosing Lightstate instance; each
     * lamp state stays a String as received and is never turned into a boolean or number here.
     */
    public static class ResultBean {

        private String turnleft;
        private String turnright;
        private String hazard;
        private String parkinglight;
        private String highbeam;
        private String lowbeam;
        private String frontfog;
        /**
         * Getter and setter keep this exact spelling, and name-based binding would need the
         * incoming key spelled the same way, so renaming the field breaks the match.
         */
        private String fearfog;

        public String getTurnleft() {
            return turnleft;
        }

        public void setTurnleft(String turnleft) {
            this.turnleft = turnleft;
        }

        public String getTurnright() {
            return turnright;
        }

        public void setTurnright(String turnright) {
            this.turnright = turnright;
        }

        public String getHazard() {
            return hazard;
        }

        public void setHazard(String hazard) {
            this.hazard = hazard;
        }

        public String getParkinglight() {
            return parkinglight;
        }

        public void setParkinglight(String parkinglight) {
            this.parkinglight = parkinglight;
        }

        public String getHighbeam() {
            return highbeam;
        }

        public void setHighbeam(String highbeam) {
            this.highbeam = highbeam;
        }

        public String getLowbeam() {
            return lowbeam;
        }

        public void setLowbeam(String lowbeam) {
            this.lowbeam = lowbeam;
        }

        public String getFrontfog() {
            return frontfog;
        }

        public void setFrontfog(String frontfog) {
            this.frontfog = frontfog;
        }

        public String getFearfog() {
            return fearfog;
        }

        public void setFearfog(String fearfog) {
            this.fearfog = fearfog;
        }
    }
}
