/*
 * Keeps the signed-in agent's details in static fields, so every screen reads and writes one
 * process-wide copy with no instance to pass around. Strings start empty and the state id starts
 * at 0, so a getter called before its setter returns those defaults rather than null.
 */
package com.allmodulelib.BeansLib;

/** The signed-in agent's details and balances, shared by every screen. */
public class UserDetails {
    private static String smsPin = "";
    /**
     * Stays 0 until setStateId is called; the value is not checked against the state table.
     */
    private static int stateId;
    private static String address = "";
    private static String pincode = "";
    private static String balance = "";
    private static String discount = "";
    private static String outstanding = "";
    private static String level = "";
    private static String levelLimit = "";
    private static String stcode = "";

    public static String getSmsPin() {
        return smsPin;
    }

    public static void setSmsPin(String value) {
        smsPin = value;
    }

    public static int getStateId() {
        return stateId;
    }

    public static void setStateId(int value) {
        stateId = value;
    }

    public static String getAddress() {
        return address;
    }

    /**
     * The city is not stored on its own: getCity returns the address field, so setting the address
     * changes both.
     */
    public static String getCity() {
        return getAddress();
    }

    public static void setAddress(String value) {
        address = value;
    }

    public static String getPincode() {
        return pincode;
    }

    public static void setPincode(String value) {
        pincode = value;
    }

    public static String getBalance() {
        return balance;
    }

    public static void setBalance(String value) {
        balance = value;
    }

    public static void setDiscount(String value) {
        discount = value;
    }

    public static void setOutstanding(String value) {
        outstanding = value;
    }

    public static String getLevel() {
        return level;
    }

    public static void setLevel(String value) {
        level = value;
    }

    public static String getLevelLimit() {
        return levelLimit;
    }

    public static void setLevelLimit(String value) {
        levelLimit = value;
    }

    public static String getStcode() {
        return stcode;
    }

    public static void setStcode(String value) {
        stcode = value;
    }
}
