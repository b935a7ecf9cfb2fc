// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi: hands each call on to
// Android's LocationManager (GPS or network provider for high accuracy, the passive provider for no power).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> registered = new HashMap<>();

    private static LocationManager manager(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager lm = manager(client);
        Location best = null;
        for (String provider : lm.getProviders(false)) {
            try {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            } catch (SecurityException e) {
                // no permission for this provider
            }
        }
        return best;
    }

    /**
     * Returns nothing, whereas the real method returns a PendingResult<Status>.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        LocationManager lm = manager(client);
        String provider;
        if (request.getPriority() == LocationRequest.PRIORITY_NO_POWER) {
            provider = LocationManager.PASSIVE_PROVIDER;
        } else if (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        } else {
            provider = LocationManager.NETWORK_PROVIDER;
        }
        removeLocationUpdates(client, listener);
        android.location.LocationListener adapter = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String p, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String p) {
            }

            @Override
            public void onProviderDisabled(String p) {
            }
        };
        // The request's interval is ignored here: only the fastest interval reaches
        // LocationManager, as the minimum time. The real fused provider delivers at the interval
        // and never faster than the fastest interval.
        lm.requestLocationUpdates(provider, Math.max(request.getFastestInterval(), 0),
                request.getSmallestDisplacement(), adapter, Looper.getMainLooper());
        synchronized (registered) {
            registered.put(listener, adapter);
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        LocationManager lm = manager(client);
        android.location.LocationListener adapter;
        synchronized (registered) {
            adapter = registered.remove(listener);
        }
        if (adapter != null) {
            lm.removeUpdates(adapter);
        }
    }
}
