// Stand-in for EasyLocation, which no registry serves: the builder of a location request, written
// from this program's calls.
package com.akhgupta.easylocation;

import com.google.android.gms.location.LocationRequest;

public class EasyLocationRequestBuilder {
    private final EasyLocationRequest request = new EasyLocationRequest();

    /** The interval and priority of the updates. */
    public EasyLocationRequestBuilder setLocationRequest(LocationRequest locationRequest) {
        request.locationRequest = locationRequest;
        return this;
    }

    /** How long to wait for a fix before the last known location is taken instead. */
    public EasyLocationRequestBuilder setFallBackToLastLocationTime(long millis) {
        request.fallbackMillis = millis;
        return this;
    }

    /** The title of the dialog that says why the permission is needed. */
    public EasyLocationRequestBuilder setLocationPermissionDialogTitle(String text) {
        request.rationaleTitle = text;
        return this;
    }

    /** The message of that dialog. */
    public EasyLocationRequestBuilder setLocationPermissionDialogMessage(String text) {
        request.rationaleMessage = text;
        return this;
    }

    /** Its button that declines. */
    public EasyLocationRequestBuilder setLocationPermissionDialogNegativeButtonText(String text) {
        request.rationaleNegative = text;
        return this;
    }

    /** Its button that goes on to the permission request. */
    public EasyLocationRequestBuilder setLocationPermissionDialogPositiveButtonText(String text) {
        request.rationalePositive = text;
        return this;
    }

    /** The title of the dialog shown when location services are off; its Go button opens their settings. */
    public EasyLocationRequestBuilder setLocationSettingsDialogTitle(String text) {
        request.settingsTitle = text;
        return this;
    }

    /** The message of that dialog. */
    public EasyLocationRequestBuilder setLocationSettingsDialogMessage(String text) {
        request.settingsMessage = text;
        return this;
    }

    public EasyLocationRequest build() {
        return request;
    }
}
