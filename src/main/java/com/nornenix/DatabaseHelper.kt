package com.nornenix

/** The program's local database, which the library keeps. */
typealias DatabaseHelper = com.allmodulelib.HelperLib.DatabaseHelper
