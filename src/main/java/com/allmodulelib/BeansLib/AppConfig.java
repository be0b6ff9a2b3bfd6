package com.allmodulelib.BeansLib;

import android.content.Context;

import com.allmodulelib.R;

/** The library's settings: the server address (shipped in res/values) and the dialogs' title and icon. */
public class AppConfig {
    private static String serviceUrl = "";
    private static String appTitle = "";

    /** Loads the settings that ship in res/values; the program's Application calls it at start. */
    public static void load(Context context) {
        setServiceUrl(context.getString(R.string.setting_service_url));
        appTitle = context.getString(R.string.app_name);
    }

    public static String getServiceUrl() {
        return serviceUrl;
    }

    public static String getBaseUrl() {
        return getServiceUrl();
    }

    public static void setServiceUrl(String value) {
        serviceUrl = value.endsWith("/") ? value : value + "/";
    }

    public static String getAppTitle() {
        return appTitle;
    }

    public static String getDialogTitle() {
        return getAppTitle();
    }

    public static int getAppIcon() {
        return android.R.drawable.sym_def_app_icon;
    }

    public static int getBottomDialogContent() {
        return getAppIcon();
    }
}
