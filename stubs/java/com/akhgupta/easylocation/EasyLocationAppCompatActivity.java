// Stand-in for EasyLocation, which no registry serves: a screen base that asks the platform's
// LocationManager for location updates and calls back its subclass, written from this program's calls.
package com.akhgupta.easylocation;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationRequest;

/**
 * requestLocationUpdates keeps the request and goes through the permission, by way of the
 * rationale dialog when the platform asks for one, before start runs. start registers the
 * provider-change receiver once and picks GPS or network, in an order set by the request's
 * priority. It then asks LocationManager for updates on the main looper, and after fallbackMillis
 * it hands over the last known location if no fix has come by then. onDestroy removes the updates
 * and the receiver.
 */
public abstract class EasyLocationAppCompatActivity extends AppCompatActivity {
    private static final int PERMISSION_REQUEST = 7301;
    private static final String PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION;

    private LocationManager locationManager;
    private EasyLocationRequest request;
    private boolean fixReceived;
    private boolean receiverRegistered;
    private final LocationListener listener = location -> {
        fixReceived = true;
        onLocationReceived(location);
    };
    private final BroadcastReceiver providerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (provider() != null) {
                onLocationProviderEnabled();
            } else {
                onLocationProviderDisabled();
            }
        }
    };

    /** The permission was denied. */
    public abstract void onLocationPermissionDenied();

    /** The permission was granted. */
    public abstract void onLocationPermissionGranted();

    /** A location arrived. */
    public abstract void onLocationReceived(Location location);

    /** Location services were turned on. */
    public abstract void onLocationProviderEnabled();

    /** Location services were turned off. */
    public abstract void onLocationProviderDisabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    /** Asks for the permission if needed, then for location updates. */
    public void requestLocationUpdates(EasyLocationRequest request) {
        this.request = request;
        if (ContextCompat.checkSelfPermission(this, PERMISSION) == PackageManager.PERMISSION_GRANTED) {
            start();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, PERMISSION)) {
            new AlertDialog.Builder(this)
                    .setTitle(request.rationaleTitle)
                    .setMessage(request.rationaleMessage)
                    .setNegativeButton(request.rationaleNegative, (dialog, which) -> onLocationPermissionDenied())
                    .setPositiveButton(request.rationalePositive, (dialog, which) -> askPermission())
                    .show();
        } else {
            askPermission();
        }
    }

    private void askPermission() {
        ActivityCompat.requestPermissions(this, new String[]{PERMISSION}, PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onLocationPermissionGranted();
            start();
        } else {
            onLocationPermissionDenied();
        }
    }

    private String provider() {
        boolean highAccuracy = request == null || request.locationRequest == null
                || request.locationRequest.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY;
        String[] order = highAccuracy
                ? new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};
        for (String name : order) {
            if (locationManager.isProviderEnabled(name)) {
                return name;
            }
        }
        return null;
    }

    @SuppressWarnings("MissingPermission")
    private void start() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(providerReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(providerReceiver, filter);
            }
            receiverRegistered = true;
        }
        String provider = provider();
        if (provider == null) {
            new AlertDialog.Builder(this)
                    .setTitle(request.settingsTitle)
                    .setMessage(request.settingsMessage)
                    .setPositiveButton(request.rationalePositive,
                            (dialog, which) -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                    .setNegativeButton(request.rationaleNegative, null)
                    .show();
            return;
        }
        locationManager.removeUpdates(listener);
        fixReceived = false;
        long interval = request.locationRequest != null ? request.locationRequest.getInterval() : 0;
        // Of the LocationRequest, only the interval is used here and its priority only orders the
        // providers; the minimum distance is fixed at 0.
        locationManager.requestLocationUpdates(provider, interval, 0, listener, Looper.getMainLooper());
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Location last = locationManager.getLastKnownLocation(provider);
            if (!fixReceived && last != null && !isFinishing()) {
                onLocationReceived(last);
            }
        }, request.fallbackMillis);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (locationManager != null) {
            locationManager.removeUpdates(listener);
        }
        if (receiverRegistered) {
            unregisterReceiver(providerReceiver);
            receiverRegistered = false;
        }
    }
}
