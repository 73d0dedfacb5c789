package app.device;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.melbetro.saferi.SaferiApplication;
import com.melbetro.saferi.AppUtils;

/**
 * Position updates keep the latest fix in plain fields; hasFix turns 1 on the first update and
 * nothing here resets it.
 */
public class LocationTracker implements LocationListener {
    Context context;

    /**
     * Throws ClassCastException if the application context is not a SaferiApplication.
     */
    public void log(String message) {
        ((SaferiApplication)context.getApplicationContext()).writeLog("[TKLOC]" + message);
    }

    public byte hasFix = 0;
    public int longitudeE6 = 0;
    public int latitudeE6 = 0;

    // speed in units of 0.1 m/s
    public short speedTenths = 0;

    public LocationTracker(Context context) {
        this.context = context;
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            this.hasFix = 1;
            // Degrees times one million, truncated: 127.0276 becomes 127027600, well within int
            // range.
            this.longitudeE6 = (int) (location.getLongitude() * 1e6);
            this.latitudeE6 = (int) (location.getLatitude() * 1e6);
            // Tenths of m/s, truncated: 12.34 m/s becomes 123; above 3276.7 m/s the short wraps.
            this.speedTenths = (short) (location.getSpeed() * 10);
        } catch (Exception ex) {
            String data = String.format("%f,%f,%f,%f,%f", location.getLongitude(), location.getLatitude(), location.getAltitude(), location.getSpeed(), location.getAccuracy());
            log(ex.toString() + "[" + data + "]");
            AppUtils.reportError(context, "TrackLocListener:" + ex.toString() + "[" + data + "]", AppUtils.stackTraceToString(ex.getStackTrace()));
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
