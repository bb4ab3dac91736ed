/*
 * Read-only shape of a user-info reply: a list of entries, each giving brand, model, plate, vin,
 * activation and emergency as strings. Nothing is parsed or checked here, so callers must handle
 * null for any field the reply omits and convert activation or emergency themselves.
 */
package com.elveren.guluyizhan.bean.userinfo;

import java.util.List;

public class UserInfomation {

    private List<ResultBean> result;

    public List<ResultBean> getResult() {
        return result;
    }

    public static class ResultBean {
        private String brand;
        private String model;
        private String plate;
        private String vin;
        private String activation;
        private String emergency;

        public String getBrand() {
            return brand;
        }

        public String getModel() {
            return model;
        }

        public String getPlate() {
            return plate;
        }

        public String getVin() {
            return vin;
        }

        public String getActivation() {
            return activation;
        }

        public String getEmergency() {
            return emergency;
        }
    }
}
