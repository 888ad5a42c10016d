// Stand-in for Google Play services under Robolectric: Auth.GoogleSignInApi.signOut succeeds at once.
package stubs.gms;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** In 16.0.1 Auth.GoogleSignInApi is an instance of this obfuscated class. */
@Implements(className = "com.google.android.gms.auth.api.signin.internal.zzf", isInAndroidSdk = false)
public class ShadowGoogleSignInApi {
    @Implementation
    protected PendingResult<Status> signOut(GoogleApiClient client) {
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }
}
