/*
 * Gives the request builders shorter names. Each method passes its arguments unchanged and in the
 * same order to the matching RequestBuilder method and returns that string. The output of both
 * classes is therefore identical, and escaping is done only in RequestBuilder.
 */
package com.allmodulelib;

/** RequestBuilder under the names the NPP screens use. */
public class RequestFactory {

    public static String mobileRequest(String reqType, String mobile) {
        return RequestBuilder.buildMobileRequest(reqType, mobile);
    }

    public static String otpRequest(String reqType, String mobile, String otp) {
        return RequestBuilder.buildVerifyRequest(reqType, mobile, otp);
    }

    public static String enrollRequest(String reqType, String mobile, String firstName, String lastName, String addr1,
                                       String addr2, String addr3, String pincode, String city, String stateName) {
        return RequestBuilder.buildEnrollRequest(reqType, mobile, firstName, lastName, addr1, addr2, addr3, pincode,
                city, stateName);
    }

    /**
     * referenceRequest maps to the resend-OTP builder and referenceOtpRequest to the submit-OTP
     * builder. Both carry the customer number and reference and differ only by the OTP element.
     */
    public static String referenceRequest(String reqType, String customerNo, String reference) {
        return RequestBuilder.buildResendOtpRequest(reqType, customerNo, reference);
    }

    public static String referenceOtpRequest(String reqType, String customerNo, String reference, String otp) {
        return RequestBuilder.buildSubmitOtpRequest(reqType, customerNo, reference, otp);
    }

    public static String transactionRequest(String reqType, String amount, int mode, String customerNo,
                                            String recipientNo, String longitude, String latitude, String accuracy) {
        return RequestBuilder.buildTransactionRequest(reqType, amount, mode, customerNo, recipientNo, longitude,
                latitude, accuracy);
    }
}
