// Stand-in for FirebaseUI Auth's IdpResponse (com.firebaseui:firebase-ui-auth): the outcome
// KickoffActivity puts into its result intent.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    static final String EXTRA_ERROR = "extra_idp_response_error";

    private final FirebaseUiException error;

    private IdpResponse(FirebaseUiException error) {
        this.error = error;
    }

    public static IdpResponse fromResultIntent(Intent data) {
        if (data == null) return null;
        String message = data.getStringExtra(EXTRA_ERROR);
        return new IdpResponse(message == null ? null : new FirebaseUiException(message));
    }

    /** The sign-in error, or null after a sign-in. */
    public FirebaseUiException getError() {
        return error;
    }
}
