package com.jalvizo.reqests;

import com.jalvizo.JalviZo;

import java.util.HashMap;

import org.json.JSONObject;

public class DeviceModel {
    String os = "android";
    /**
     * Read only once, when INSTANCE is built at class load. Later changes to JalviZo.isTablet
     * do not reach it.
     */
    String type = JalviZo.isTablet ? "tablet" : "phone";
    
    private DeviceModel() {
    }
    
    public static final DeviceModel INSTANCE = new DeviceModel();
    
    public JSONObject toJson() {
        HashMap<String, String> map = new HashMap<>();
        map.put("os", os);
        map.put("type", type);
        return new JSONObject(map);
    }
}
