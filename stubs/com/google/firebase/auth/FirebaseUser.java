// Stand-in for Firebase Authentication's FirebaseUser (firebase-auth): a plain user record.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid;
    private final String email;
    private final boolean anonymous;
    private final boolean emailVerified;

    /**
     * Firebase's FirebaseUser is abstract with no public constructor; this stub is built directly
     * with fixed values.
     */
    public FirebaseUser(String uid, String email, boolean anonymous, boolean emailVerified) {
        this.uid = uid;
        this.email = email;
        this.anonymous = anonymous;
        this.emailVerified = emailVerified;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    /** No mail leaves the process: the Task succeeds. */
    public Task<Void> sendEmailVerification() {
        return Tasks.forResult(null);
    }
}
