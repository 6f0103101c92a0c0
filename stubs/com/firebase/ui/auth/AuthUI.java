// Stand-in for FirebaseUI Auth's AuthUI (com.firebaseui:firebase-ui-auth): the sign-in intent
// opens KickoffActivity, a plain screen that signs a local user in, whatever the providers asked.
package com.firebase.ui.auth;

import android.app.ActivityThread;
import android.content.Intent;

import java.util.List;
import java.util.Map;

public class AuthUI {
    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static final class SignInIntentBuilder {
        /**
         * The providers are ignored in this stub, so KickoffActivity offers the same sign-in
         * whatever is passed, unlike FirebaseUI, which offers only these.
         */
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            return this;
        }

        public SignInIntentBuilder setPrivacyPolicyUrl(String url) {
            return this;
        }

        public Intent build() {
            return new Intent(ActivityThread.currentApplication(), KickoffActivity.class);
        }
    }

    public static final class IdpConfig {
        private IdpConfig() {
        }

        public static final class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }

        public static final class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }

        public static final class AppleBuilder {
            public AppleBuilder setScopes(List<String> scopes) {
                return this;
            }

            public AppleBuilder setCustomParameters(Map<String, String> parameters) {
                return this;
            }

            public IdpConfig build() {
                return new IdpConfig();
            }
        }

        public static final class FacebookBuilder {
            public FacebookBuilder setPermissions(List<String> permissions) {
                return this;
            }

            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }
}
