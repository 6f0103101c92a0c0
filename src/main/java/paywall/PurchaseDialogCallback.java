package paywall;

/**
 * Implemented by the fragment hosting PaywallFragment, which hears of a completed purchase.
 */
public interface PurchaseDialogCallback {
    void onPurchaseCompleted();
}
