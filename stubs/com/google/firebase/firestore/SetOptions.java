// Stand-in for Cloud Firestore's SetOptions (firebase-firestore): merge(), the only option here,
// deep-merges a set into the document.
package com.google.firebase.firestore;

public class SetOptions {
    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {
    }

    public static SetOptions merge() {
        return MERGE;
    }
}
