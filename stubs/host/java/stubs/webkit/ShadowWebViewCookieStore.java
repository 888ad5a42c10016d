// Stand-in for the phone's WebView cookie store under Robolectric: like the phone's, it ignores a cookie line with no name=value.
package stubs.webkit;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's own store keeps "" as a cookie with an empty name and throws on ";". The app's
 * cookie restore (CookieDbWorker) sets both when a saved column is empty, which a phone drops.
 * Each test's new application gets a new, empty store, as with Robolectric's own.
 */
@Implements(CookieManager.class)
public class ShadowWebViewCookieStore {
    private static CookieManager store;
    private static Context storeOf;

    @Implementation
    protected static CookieManager getInstance() {
        if (storeOf != RuntimeEnvironment.getApplication()) {
            storeOf = RuntimeEnvironment.getApplication();
            store = new RoboCookieManager() {
                @Override
                public void setCookie(String url, String value) {
                    if (value.split(";", 2)[0].contains("=")) super.setCookie(url, value);
                }
            };
        }
        return store;
    }
}
