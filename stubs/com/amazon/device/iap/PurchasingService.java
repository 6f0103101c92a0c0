// Stand-in for the Amazon Appstore IAP PurchasingService: a billing service, so a purchase only
// gets a request id and nothing is ever bought.
package com.amazon.device.iap;

import com.amazon.device.iap.model.RequestId;

public final class PurchasingService {
    private PurchasingService() {
    }

    public static RequestId purchase(String sku) {
        return new RequestId();
    }
}
