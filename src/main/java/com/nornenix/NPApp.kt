package com.nornenix

import com.allmodulelib.AppController
import com.allmodulelib.BeansLib.AppConfig
import com.nornenix.BeansLib.AppInfo

/** The program's application (the library's AppController): loads the shipped settings when the process starts. */
class NPApp : AppController() {
    override fun onCreate() {
        super.onCreate()
        AppInfo.load(this)
        AppConfig.load(this)
    }
}
