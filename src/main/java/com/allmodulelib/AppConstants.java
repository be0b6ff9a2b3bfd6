package com.allmodulelib;

/** Request codes of the screens that are started for a result. */
public class AppConstants {
    public static final int ADD_BENEFICIARY_REQUEST = 101;
}
