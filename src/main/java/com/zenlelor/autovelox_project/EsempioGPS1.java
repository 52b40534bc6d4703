/*
 * Gets a single location fix and hands it to the caller through a LocationResult callback.
 * getLocation registers GPS and network listeners for whichever providers are enabled and starts a
 * 20-second timer. The first fix from either listener cancels the timer and is reported; if no fix
 * arrives in time, the timer task reports the newest last known location instead. Both paths
 * remove both listeners, and the result of task1.cancel() decides which path reports, so each call
 * that returns true leads to one gotLocation call. That call may run on a listener's thread or on
 * the timer's own thread.
 */
package com.zenlelor.autovelox_project;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

class EsempioGPS1 {
    Timer timer1;
    TimerTask task1;
    LocationManager lm;
    LocationResult locationResult;
    boolean gps_enabled = false;
    boolean network_enabled = false;

    /**
     * Returns false without registering anything when neither provider is enabled, and then the
     * callback is never invoked; true means one gotLocation call will follow, possibly with null.
     */
    public boolean getLocation(Context context, LocationResult result) {
        //I use LocationResult callback class to pass location value from this class to user code.
        locationResult = result;
        // The manager is fetched once and reused on later calls, so the first context passed
        // supplies it.
        if (lm == null)
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        //exceptions will be thrown if provider is not permitted.
        try {
            // A failed check leaves the flag unchanged (false at first), so a provider that cannot
            // be queried is treated as disabled.
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        //don't start listeners if no provider is enabled
        if (!gps_enabled && !network_enabled)
            return false;

        // Zero minimum time and distance ask for every update, though only the first one is used.
        if (gps_enabled)
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
        if (network_enabled)
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);

        timer1 = new Timer();
        // task1 is kept so the listeners can cancel this exact task; 20000 ms is how long the live
        // listeners get.
        timer1.schedule(task1 = new GetLastLocation(), 20000);
        return true;
    }

    LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            timer1.cancel();
            //cancel fails once the task has started: then the task gives the result, only once
            if (task1.cancel())
                locationResult.gotLocation(location);
            lm.removeUpdates(this);
            lm.removeUpdates(locationListenerNetwork);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            timer1.cancel();
            //cancel fails once the task has started: then the task gives the result, only once
            if (task1.cancel())
                locationResult.gotLocation(location);
            lm.removeUpdates(this);
            lm.removeUpdates(locationListenerGps);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Fallback that runs when no live fix arrived within the delay.
     */
    class GetLastLocation extends TimerTask {
        @Override
        public void run() {
            // A fix arriving after this point finds task1.cancel() returning false and is dropped,
            // so only this task reports.
            timer1.cancel();
            lm.removeUpdates(locationListenerGps);
            lm.removeUpdates(locationListenerNetwork);

            Location net_loc = null, gps_loc = null;
            if (gps_enabled)
                gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (network_enabled)
                net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            //if there are both values use the latest one
            if (gps_loc != null && net_loc != null) {
                // The newer fix wins by timestamp: GPS time 5000 and network time 4000 gives the
                // GPS fix; equal times give the network fix.
                if (gps_loc.getTime() > net_loc.getTime())
                    locationResult.gotLocation(gps_loc);
                else
                    locationResult.gotLocation(net_loc);
                return;
            }

            if (gps_loc != null) {
                locationResult.gotLocation(gps_loc);
                return;
            }
            if (net_loc != null) {
                locationResult.gotLocation(net_loc);
                return;
            }
            // With no cached fix from any enabled provider the caller receives null and must
            // handle it.
            locationResult.gotLocation(null);
        }
    }

    /**
     * Callers subclass this to receive the one result of a getLocation call.
     */
    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
    }
}
