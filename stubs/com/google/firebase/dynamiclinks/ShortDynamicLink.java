// Stand-in for Firebase Dynamic Links' ShortDynamicLink (firebase-dynamic-links).
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public interface ShortDynamicLink {
    @interface Suffix {
        int SHORT = 2;
    }

    Uri getShortLink();
}
