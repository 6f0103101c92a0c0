// Stand-in for FirebaseUI Auth's KickoffActivity (com.firebaseui:firebase-ui-auth): a plain
// screen whose "Sign in" signs a new local user in (RESULT_OK), with a verified address as an
// identity provider gives it, and whose "Cancel" or back gives RESULT_CANCELED with the error in
// an IdpResponse.
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.UUID;

public class KickoffActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(v -> signIn());
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> onBackPressed());
        layout.addView(signIn);
        layout.addView(cancel);
        setContentView(layout);
    }

    private void signIn() {
        String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser(uid, "user@example.com", false, true));
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, new Intent().putExtra(IdpResponse.EXTRA_ERROR, "Sign in cancelled by the user"));
        finish();
    }
}
