package com.nornenix.BeansLib

/** The theme colour under the name the screens use; AppInfo holds it. */
object ThemeSettings {
    @JvmStatic fun getThemeColor(): String = AppInfo.getThemeColor()
}
