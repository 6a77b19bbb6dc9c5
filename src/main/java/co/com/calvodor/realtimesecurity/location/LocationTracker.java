/*
 * Contract for a location source that is started and stopped, reports either a recent fix or a
 * possibly stale one, and can push each previous and new fix with their times to a listener.
 */
package co.com.calvodor.realtimesecurity.location;

import android.location.Location;

public interface LocationTracker {

    public static interface LocationUpdateListener {
        public void onUpdate(Location oldLoc, long oldTime, Location newLoc, long newTime);
    }

    public void start();
    public void start(LocationUpdateListener update);
    public void stop();
    public boolean hasLocation();
    public boolean hasPossiblyStaleLocation();
    public Location getLocation();
    public Location getPossiblyStaleLocation();
}
