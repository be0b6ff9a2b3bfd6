// Stand-in for EasyLocation, which no registry serves: the builder of a location request, written
// from this program's calls.
package com.akhgupta.easylocation;

import com.google.android.gms.location.LocationRequest;

public class f {
    private final e request = new e();

    /** The interval and priority of the updates. */
    public f g(LocationRequest locationRequest) {
        request.locationRequest = locationRequest;
        return this;
    }

    /** How long to wait for a fix before the last known location is taken instead. */
    public f b(long millis) {
        request.fallbackMillis = millis;
        return this;
    }

    /** The title of the dialog that says why the permission is needed. */
    public f f(String text) {
        request.rationaleTitle = text;
        return this;
    }

    /** The message of that dialog. */
    public f c(String text) {
        request.rationaleMessage = text;
        return this;
    }

    /** Its button that declines. */
    public f d(String text) {
        request.rationaleNegative = text;
        return this;
    }

    /** Its button that goes on to the permission request. */
    public f e(String text) {
        request.rationalePositive = text;
        return this;
    }

    /** The message shown when location services are off. */
    public f i(String text) {
        request.locationOffMessage = text;
        return this;
    }

    /** The button of that message that opens the location settings. */
    public f h(String text) {
        request.openSettings = text;
        return this;
    }

    public e a() {
        return request;
    }
}
