// Stand-in for EasyLocation, which no registry serves: a location request as its builder makes
// it, written from this program's calls.
package com.akhgupta.easylocation;

import com.google.android.gms.location.LocationRequest;

public class EasyLocationRequest {
    LocationRequest locationRequest;
    long fallbackMillis;
    String rationaleTitle;
    String rationaleMessage;
    String rationaleNegative;
    String rationalePositive;
    String settingsTitle;
    String settingsMessage;
}
