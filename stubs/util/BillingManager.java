/*
 * Stand-in for the Play billing client (not rebuilt here). It answers unpaid: purchase and
 * queryPurchases never report a product. Only a test's own call may post a purchase event.
 */
package util;

import android.app.Activity;
import android.content.Context;

import androidx.lifecycle.MutableLiveData;

public class BillingManager {
    public final MutableLiveData<String> purchaseEvents = new MutableLiveData<>();
    private String productId;

    public BillingManager(Context context) {
    }

    public void init(String productId, String licenseKey) {
        this.productId = productId;
    }

    public boolean isReady() {
        return productId != null;
    }

    // The purchase flow is never completed here: nothing is bought.
    public void purchase(Activity activity) {
    }

    // No purchase is ever found.
    public void queryPurchases(Activity activity) {
    }
}
