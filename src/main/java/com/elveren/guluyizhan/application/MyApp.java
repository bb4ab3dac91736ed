/*
 * Application subclass that holds the service base URL for the whole process. The URL is set in
 * onCreate, which runs before any activity is created, and is read through getBase_URL.
 */
package com.elveren.guluyizhan.application;

import android.app.Application;

public class MyApp extends Application {
    private String Base_URL;

    public String getBase_URL() {
        return Base_URL;
    }

    public void setBase_URL(String base_URL) {
        Base_URL = base_URL;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setBase_URL("http://api.vehicle-service.example:7070/");
    }
}
