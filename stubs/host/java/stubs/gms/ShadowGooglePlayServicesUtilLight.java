// Stand-in for Google Play services under Robolectric: the availability check answers SUCCESS.
package stubs.gms;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Every availability check of Play services 16.0.1 (GoogleApiAvailability, GoogleApiAvailabilityLight,
 * GooglePlayServicesUtil and the GoogleApiClient connection through GoogleApiAvailabilityCache)
 * ends in this static method. With SUCCESS no error dialog is shown; the
 * client then fails to bind the absent service and reports onConnectionFailed.
 */
@Implements(className = "com.google.android.gms.common.GooglePlayServicesUtilLight", isInAndroidSdk = false)
public class ShadowGooglePlayServicesUtilLight {
    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return ConnectionResult.SUCCESS;
    }
}
