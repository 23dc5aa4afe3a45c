package app.project;

import org.zalnevex.billing.BillingHelper;

/**
 * Build settings of the app. The store's public key is not part of this tree, and no dummy
 * products are handed out: the real billing helper is used.
 */
public class AppConfig {

    public static final String BILLING_PUBLIC_KEY = "";
    public static final boolean BILLING_DEBUG = false;
    public static final String BILLING_DEBUG_TAG = "Billing";

    public static BillingHelper.DummyInfo getDummyInfo(String sku) {
        return null;
    }
}
