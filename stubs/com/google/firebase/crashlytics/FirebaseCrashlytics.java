// Stand-in for FirebaseCrashlytics (firebase-crashlytics): it only records the messages it is given.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    /** Logged messages, oldest first. */
    public final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        messages.add(message);
    }
}
