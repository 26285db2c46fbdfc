package info;

import android.content.Context;
import android.os.Build;

/**
 * Describes the device the app runs on: manufacturer, model, product and Android release.
 */
public abstract class SystemInfo {
    /**
     * Null until init runs; read returns null before that.
     */
    private static String info;

    public static void init(Context context) {
        info = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.PRODUCT + " Android " + Build.VERSION.RELEASE;
    }

    public static String read() {
        return info;
    }
}
