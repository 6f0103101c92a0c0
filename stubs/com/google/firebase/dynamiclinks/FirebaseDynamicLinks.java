// Stand-in for Firebase Dynamic Links' FirebaseDynamicLinks (firebase-dynamic-links): short links
// are made in the process from the long link (the same long link gives the same short link) and
// kept, so an intent carrying one gives back the link behind it.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    private final Map<String, Uri> longLinks = new HashMap<>(); // short link -> long link

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder(this);
    }

    /** The link behind the intent's data (a short link made here, or a long link), or null. */
    public synchronized Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent.getData();
        if (data == null) return Tasks.forResult(null);
        Uri longLink = longLinks.containsKey(data.toString()) ? longLinks.get(data.toString()) : data;
        String link = longLink.isHierarchical() ? longLink.getQueryParameter("link") : null;
        return Tasks.forResult(link == null ? null : new PendingDynamicLinkData(Uri.parse(link)));
    }

    synchronized ShortDynamicLink shorten(String domainUriPrefix, Uri longLink) {
        Uri shortLink = Uri.parse(domainUriPrefix + "/" + sha256Hex(longLink.toString()).substring(0, 8));
        longLinks.put(shortLink.toString(), longLink);
        return () -> shortLink;
    }

    private static String sha256Hex(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
