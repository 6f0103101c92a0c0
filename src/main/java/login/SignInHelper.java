package login;

import android.app.Activity;

import com.lanrizo.theorytest.startscreen.MainActivity;

/**
 * Starts sign-in from the activity it was built with.
 */
public class SignInHelper {
    private final Activity activity;

    public SignInHelper(Activity activity) {
        this.activity = activity;
    }

    public void signIn() {
        MainActivity.startSignIn(activity);
    }
}
