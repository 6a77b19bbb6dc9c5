/*
 * Wraps one Android location provider behind LocationTracker. start registers this object with the
 * LocationManager for updates at most every 20 s or 5 m. Each fix arrives in onLocationChanged,
 * which passes the old and new fix to the optional listener and then stores the new one with its
 * arrival time. hasLocation and getLocation report only a fix stored within the last 100 seconds.
 * The possibly-stale variants fall back to the manager's last known location for the provider.
 * isRunning guards start and stop against registering or removing twice.
 */
package co.com.calvodor.realtimesecurity.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class ProviderLocationTracker implements LocationListener, LocationTracker {

    public static enum ProviderType {
        NETWORK,
        GPS
    }

    private LocationManager lm;
    private LocationUpdateListener listener;
    private Location lastLocation;
    private long lastTime;
    private boolean isRunning;
    private String provider;

    // The minimum distance (5mts) to change Updates in meters
    private static final long MIN_UPDATE_DISTANCE = 5;

    // The minimum time between updates in milliseconds (20 segundos)
    private static final long MIN_UPDATE_TIME = 20000;

    public ProviderLocationTracker(Context context, ProviderType type) {
        lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Any type other than NETWORK, null included, selects the GPS provider.
        if (type == ProviderType.NETWORK) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else {
            provider = LocationManager.GPS_PROVIDER;
        }
    }

    @Override
    public void start() {
        if (isRunning) return;
        isRunning = true;
        try {
            lm.requestLocationUpdates(provider, MIN_UPDATE_TIME, MIN_UPDATE_DISTANCE, this);
        } catch (Exception e) {
            // If the manager throws, for example when location permission is missing, the tracker
            // stays stopped so a later start can try again.
            isRunning = false;
            return;
        }
        // The cached fix is cleared only after a successful registration, so a restart never
        // reports a fix from an earlier run; the first update then gives the listener a null old
        // location and time 0.
        lastLocation = null;
        lastTime = 0;
    }

    @Override
    public void start(LocationUpdateListener update) {
        start();
        // The listener is assigned after start, so it replaces any earlier listener even when the
        // tracker was already running.
        listener = update;
    }

    @Override
    public void stop() {
        if (isRunning) {
            try {
                lm.removeUpdates(this);
            } catch (Exception e) {
                return;
            }
            isRunning = false;
            listener = null;
        }
    }

    /**
     * Example: a fix stored at lastTime 1,000 ms is still fresh at 101,000 ms, where the gap is
     * exactly 100,000 and not greater, and stale from 101,001 ms on.
     */
    public boolean hasLocation() {

        if (lastLocation == null) return false;

        //100 seconds allowed
        if (System.currentTimeMillis() - lastTime > 1000 * 100) return false;

        return true;
    }

    public boolean hasPossiblyStaleLocation() {

        if (lastLocation != null) return true;

        return lm.getLastKnownLocation(provider) != null;
    }

    public Location getLocation() {

        if (lastLocation == null) return null;

        //100 seconds allowed
        if (System.currentTimeMillis() - lastTime > 1000 * 100) return null;

        return lastLocation;
    }

    public Location getPossiblyStaleLocation() {

        if (lastLocation != null) return lastLocation;

        return lm.getLastKnownLocation(provider);
    }


    @Override
    public void onLocationChanged(Location location) {
        long curTime = System.currentTimeMillis();
        if (listener != null) {
            listener.onUpdate(lastLocation, lastTime, location, curTime);
        }
        lastLocation = location;
        lastTime = curTime;
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

}
