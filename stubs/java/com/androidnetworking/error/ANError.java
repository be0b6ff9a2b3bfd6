// Stand-in for Fast Android Networking's request error, which no registry serves.
package com.androidnetworking.error;

public class ANError extends Exception {
    private final String errorBody;
    private final int errorCode;
    private final String errorDetail;

    public ANError(String errorBody, int errorCode, String errorDetail) {
        super(errorDetail);
        this.errorBody = errorBody;
        this.errorCode = errorCode;
        this.errorDetail = errorDetail;
    }

    /** The body the server answered with, or null when no answer came. */
    public String a() {
        return errorBody;
    }

    /** The HTTP status, or 0 when no answer came. */
    public int b() {
        return errorCode;
    }

    /** What went wrong: why no answer came, or the HTTP status of an error answer. */
    public String c() {
        return errorDetail;
    }
}
