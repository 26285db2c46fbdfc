/*
 * Static entry point that builds one shared SdkCore when the class loads and forwards start,
 * version and initialization queries to it.
 */
package ads.sdk;

import android.content.Context;

public abstract class AdSdk {
    public static final int VERSION_CODE = 0;

    private static SdkCore core = null;

    static {
        core = new SdkCore();
    }

    public static void start(Context context) {
        core.start(context.getApplicationContext());
    }

    public static String getVersion() {
        return core.getVersionName();
    }

    public static boolean isInitialized() {
        return core.isInitialized();
    }
}
