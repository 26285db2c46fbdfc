/*
 * Runs one-time startup of the SDK's services. start first checks the context, and only on the
 * first call it marks itself initialized and then starts storage, requests, logging, timers,
 * network, telemetry and analytics, in that order.
 */
package ads.sdk;

import services.Analytics;
import services.Requests;
import services.Storage;
import services.Telemetry;

import utils.Checks;
import utils.Logger;
import utils.Network;
import utils.Timers;

import android.content.Context;

public class SdkCore {
    private boolean initialized;

    private void checkContext(Context ctx) {
        Checks.requireNotNull(ctx, "Application Context cannot be null");
    }

    String getVersionName() {
        return "1.4.9-Fyber";
    }

    void start(Context ctx) {
        checkContext(ctx);

        if (!isInitialized()) {
            // The flag is set before any service starts, so a repeated call skips them all, even
            // if an earlier start threw part-way.
            setInitialized(true);
            Storage.getInstance().start(ctx);
            Requests.getInstance().start(ctx);
            Logger.init(ctx);
            Timers.init(ctx);
            Network.init(ctx);
            Telemetry.getInstance().start(ctx);
            Analytics.getInstance().start(ctx);
        }
    }

    void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    boolean isInitialized() {
        return initialized;
    }
}
