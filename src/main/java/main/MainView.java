package main;

import android.content.Context;

import paywall.DatabaseSync;

/**
 * What the screens ask of the main activity: purchases, sign-in, sharing and downloads.
 */
public interface MainView {
    void showUnlockBottomSheet();

    void onPurchaseRequested(Context context);

    void onSignInRequested();

    void shareFacebookLink(DatabaseSync.ShareCallback shareCallback);

    void deleteFailedDownload(int videosType);
}
