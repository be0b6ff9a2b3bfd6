package com.nornenix

import android.app.Application
import com.nornenix.BeansLib.AppInfo

/** The program's application: loads the shipped settings when the process starts. */
open class NPApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AppInfo.load(this)
    }
}
