package com.allmodulelib;

/** AppConstants under the names the NTD screens use. */
public class RequestCodes {
    public static final int ADD_RECIPIENT = AppConstants.ADD_BENEFICIARY_REQUEST;
}
