/*
 * Builds the request bodies by plain string concatenation. Each method writes a <WAREQ> element
 * whose first child is REQTYPE, followed by fixed child elements in a set order, and every string
 * value passes through xml() first. The int mode is written as its decimal digits. No XML library
 * is involved, so the element names and order here are exactly what goes out.
 */
package com.allmodulelib;

/**
 * Builds the whole <WAREQ> fragments of the money-transfer and fancy-number requests, REQTYPE
 * first. The values are escaped as XML text.
 */
public class RequestBuilder {

    public static String buildMobileRequest(String reqType, String mobile) {
        return "<WAREQ><REQTYPE>" + reqType + "</REQTYPE><MOBILENO>" + xml(mobile) + "</MOBILENO></WAREQ>";
    }

    public static String buildVerifyRequest(String reqType, String mobile, String otp) {
        return "<WAREQ><REQTYPE>" + reqType + "</REQTYPE><MOBILENO>" + xml(mobile) + "</MOBILENO><OTP>" + xml(otp)
                + "</OTP></WAREQ>";
    }

    public static String buildEnrollRequest(String reqType, String mobile, String firstName, String lastName,
                                            String addr1, String addr2, String addr3, String pincode, String city,
                                            String stateName) {
        return "<WAREQ><REQTYPE>" + reqType + "</REQTYPE><MOBILENO>" + xml(mobile) + "</MOBILENO><FNAME>"
                + xml(firstName) + "</FNAME><LNAME>" + xml(lastName) + "</LNAME><ADDR1>" + xml(addr1)
                + "</ADDR1><ADDR2>" + xml(addr2) + "</ADDR2><ADDR3>" + xml(addr3) + "</ADDR3><PINCODE>"
                + xml(pincode) + "</PINCODE><CITY>" + xml(city) + "</CITY><STATE>" + xml(stateName)
                + "</STATE></WAREQ>";
    }

    public static String buildResendOtpRequest(String reqType, String customerNo, String reference) {
        return "<WAREQ><REQTYPE>" + reqType + "</REQTYPE><CNO>" + xml(customerNo) + "</CNO><REFNO>"
                + xml(reference) + "</REFNO></WAREQ>";
    }

    public static String buildSubmitOtpRequest(String reqType, String customerNo, String reference, String otp) {
        return "<WAREQ><REQTYPE>" + reqType + "</REQTYPE><CNO>" + xml(customerNo) + "</CNO><REFNO>"
                + xml(reference) + "</REFNO><OTP>" + xml(otp) + "</OTP></WAREQ>";
    }

    /**
     * Fields go out as AMT, TRNMODE, CNO, RNO, LONG, LAT, ACC. Longitude comes before latitude
     * both here and in the parameter list, so callers must pass them in that order.
     */
    public static String buildTransactionRequest(String reqType, String amount, int mode, String customerNo,
                                                 String recipientNo, String longitude, String latitude,
                                                 String accuracy) {
        return "<WAREQ><REQTYPE>" + reqType + "</REQTYPE><AMT>" + xml(amount) + "</AMT><TRNMODE>" + mode
                + "</TRNMODE><CNO>" + xml(customerNo) + "</CNO><RNO>" + xml(recipientNo) + "</RNO><LONG>"
                + xml(longitude) + "</LONG><LAT>" + xml(latitude) + "</LAT><ACC>" + xml(accuracy)
                + "</ACC></WAREQ>";
    }

    /**
     * This is the only builder with a fixed request type: FNL is written in, so callers pass just
     * the mobile number and operator code.
     */
    public static String getFancyNumberListRequest(String mobile, String operatorCode) {
        return "<WAREQ><REQTYPE>FNL</REQTYPE><MOBILENO>" + xml(mobile) + "</MOBILENO><OPRCODE>"
                + xml(operatorCode) + "</OPRCODE></WAREQ>";
    }

    /**
     * Null becomes an empty string, so the element is still written, empty. The ampersand is
     * replaced first; otherwise the & of a later &lt; would be escaped again. Example: "A<B&C"
     * becomes "A<B&amp;C" and then "A&lt;B&amp;C". Quotes stay as they are, which element text
     * allows.
     */
    private static String xml(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
