/*
 * Holds the session and settings as properties of a Kotlin object, so there is one copy per
 * process. @JvmStatic accessors let Java call them as static methods. load overwrites the settings
 * from resources, while the session id and access key are set only at run time and stay empty
 * until then.
 */
package com.nornenix.BeansLib

import android.content.Context
import com.nornenix.R

/** The signed-in agent's session and the program's settings, shared by every screen. */
object AppInfo {
    private var appName = ""
    private var sessionId = ""
    private var accessKey = ""
    private var latitude = ""
    private var longitude = ""
    private var baseUrl = ""
    private var themeColor = ""
    private var gaValue = ""
    private var dbVersion = 1
    /**
     * getTransactionList returns this list itself, so a caller's changes to it are seen by every
     * later reader until setTransactionList swaps in another list.
     */
    private var transactionList = ArrayList<TransactionBean>()

    /** Loads the settings that ship in res/values. */
    @JvmStatic fun load(context: Context) {
        val res = context.resources
        appName = res.getString(R.string.app_name)
        baseUrl = res.getString(R.string.setting_base_url)
        themeColor = res.getString(R.string.setting_theme_color)
        latitude = res.getString(R.string.setting_latitude)
        longitude = res.getString(R.string.setting_longitude)
        gaValue = res.getString(R.string.setting_ga_value)
        dbVersion = res.getInteger(R.integer.setting_db_version)
    }

    @JvmStatic fun getAppName() = appName
    @JvmStatic fun getSessionId() = sessionId
    @JvmStatic fun setSessionId(value: String) { sessionId = value }
    @JvmStatic fun getAccessKey() = accessKey
    @JvmStatic fun setAccessKey(value: String) { accessKey = value }
    @JvmStatic fun getLatitude() = latitude
    @JvmStatic fun getLongitude() = longitude
    @JvmStatic fun getBaseUrl() = baseUrl
    /**
     * A trailing slash is added once if missing, so "host/api" and "host/api/" both become
     * "host/api/" and paths can be appended directly. load assigns the shipped value without this
     * step.
     */
    @JvmStatic fun setBaseUrl(value: String) { baseUrl = if (value.endsWith("/")) value else "$value/" }
    @JvmStatic fun getThemeColor() = themeColor
    @JvmStatic fun getGaValue() = gaValue
    @JvmStatic fun getDbVersion() = dbVersion
    @JvmStatic fun getTransactionList() = transactionList
    @JvmStatic fun setTransactionList(value: ArrayList<TransactionBean>) { transactionList = value }
}
