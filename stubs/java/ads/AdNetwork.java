package ads;

import android.util.Log;

/**
 * Stand-in for the ad network and the analytics service, which are not rebuilt here: it serves no
 * ad, and an analytics event is only written to the log under its name.
 */
public final class AdNetwork {

    private AdNetwork() {
    }

    /** Asks for an ad of the given kind ("interstitial", "native", "app_open"); none is served. */
    public static void load(String kind) {
        Log.i("AdNetwork", "no " + kind + " ad is served");
    }

    /** Shows the loaded ad of the given kind; false, as there never is one. */
    public static boolean show(String kind) {
        return false;
    }

    public static void logEvent(String name) {
        Log.i("Analytics", name);
    }
}
