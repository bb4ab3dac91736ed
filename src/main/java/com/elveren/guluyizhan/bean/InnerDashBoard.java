/*
 * Holds a dashboard response with the same envelope as AIO: error code, message, timestamp and a
 * result list. Its records carry instrument readings: headlight, fuel, speed, total distance, park
 * brake, door, rpm, coolant, fuel volume and GPS. Every reading is stored as a String, and nothing
 * here converts units or parses numbers. Callers must therefore parse the text themselves and
 * handle null or non-numeric values.
 */
package com.elveren.guluyizhan.bean;

import java.util.List;

public class InnerDashBoard {

    private String error_code;
    private String error_msg;
    private String ts;

    /**
     * Record list. No size is enforced, and it stays null until setResult is called.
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
     * One set of readings. Setters store whatever text they receive, including null, without
     * checks.
     */
    public static class ResultBean {
        private String headlight;
        private String fuelinst;
        /**
         * Speed, like rpm, coolant and the fuel values, is text. Arithmetic or comparison needs a
         * parse first, which can throw NumberFormatException on malformed input.
         */
        private String speed;
        private String totalkm;
        private String parkbrake;
        private String door;
        private String rpm;
        private String coolant;
        private String fuelvolume;
        /**
         * GPS position is a single string; no format for coordinates is defined or split here.
         */
        private String gps;

        public String getHeadlight() {
            return headlight;
        }

        public void setHeadlight(String headlight) {
            this.headlight = headlight;
        }

        public String getFuelinst() {
            return fuelinst;
        }

        public void setFuelinst(String fuelinst) {
            this.fuelinst = fuelinst;
        }

        public String getSpeed() {
            return speed;
        }

        public void setSpeed(String speed) {
            this.speed = speed;
        }

        public String getParkbrake() {
            return parkbrake;
        }

        public void setParkbrake(String parkbrake) {
            this.parkbrake = parkbrake;
        }

        public String getDoor() {
            return door;
        }

        public void setDoor(String door) {
            this.door = door;
        }

        public String getRpm() {
            return rpm;
        }

        public void setRpm(String rpm) {
            this.rpm = rpm;
        }

        public String getCoolant() {
            return coolant;
        }

        public void setCoolant(String coolant) {
            this.coolant = coolant;
        }

        public String getTotalkm() {
            return totalkm;
        }

        public void setTotalkm(String totalkm) {
            this.totalkm = totalkm;
        }

        public String getFuelvolume() {
            return fuelvolume;
        }

        public void setFuelvolume(String fuelvolume) {
            this.fuelvolume = fuelvolume;
        }

        public String getGps() {
            return gps;
        }

        public void setGps(String gps) {
            this.gps = gps;
        }
    }
}
