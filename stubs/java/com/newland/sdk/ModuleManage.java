/*
 * Stand-in for the N700 device SDK's module manager (the device and its SDK can't be had here).
 * Whether a reader is connected is read from the system property "n700.connected" ("true").
 */
package com.newland.sdk;

import android.content.Context;

import com.newland.sdk.module.rfcard.RFCardModule;

public class ModuleManage {
    private static ModuleManage instance;
    private final RFCardModule rfCardModule = new RFCardModule();

    public static synchronized ModuleManage getInstance() {
        if (instance == null) {
            instance = new ModuleManage();
        }
        return instance;
    }

    public boolean init(Context context) {
        return Boolean.getBoolean("n700.connected");
    }

    public RFCardModule getRFCardModule() {
        return rfCardModule;
    }
}
