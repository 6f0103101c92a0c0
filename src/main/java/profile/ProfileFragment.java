/*
 * Builds a status line and buttons in code. refresh reads the sign-in state again from AppHelpers
 * on resume, after sign-out, and when called from outside through RefreshableFragment. Sign-in and
 * Facebook sharing are handed to the activity as MainView, while sign-out and marking the share as
 * done are handled here. prefs is the app_settings file, which the invite dialog and DatabaseSync
 * use as well.
 */
package profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.lanrizo.theorytest.R;
import com.lanrizo.theorytest.auxiliary.AppHelpers;

import login.SignInHelper;
import main.MainView;
import paywall.DatabaseSync;
import ui.RefreshableFragment;
import ui.ToolbarHost;

/**
 * The sign-in state, the invitation link and sharing on Facebook.
 */
public class ProfileFragment extends Fragment implements RefreshableFragment {
    /**
     * Set in onCreateView; supplies the account color, goes to the invite dialog, and receives the
     * share-done flag.
     */
    private SharedPreferences prefs;
    private TextView statusText;
    /**
     * Only one of the two sign buttons is visible at a time; refresh picks it from the sign-in
     * state.
     */
    private Button signInButton;
    private Button signOutButton;

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        MainView mainView = (MainView) requireActivity();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        statusText = new TextView(context);
        layout.addView(statusText);
        // Sign-in is started by the activity; its result is picked up by refresh when this screen
        // resumes.
        signInButton = addButton(layout, R.string.screen_profile_sign_in, v -> mainView.onSignInRequested());
        signOutButton = new Button(context);
        signOutButton.setText(R.string.screen_profile_sign_out);
        signOutButton.setOnClickListener(v -> signOut());
        layout.addView(signOutButton);
        // The invite dialog gets a SignInHelper so that it can start sign-in from the same
        // activity.
        addButton(layout, R.string.screen_profile_invite, v -> AppHelpers.showSharingDialog(
                requireActivity(), new SignInHelper(requireActivity()), prefs));
        addButton(layout, R.string.screen_profile_facebook, v -> shareOnFacebook(mainView));
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((ToolbarHost) requireActivity()).setToolbarTitle(getString(R.string.screen_profile_title), false);
    }

    /**
     * Sign-in returns to this screen through onResume, so the state is read again there.
     */
    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void refresh() {
        // refresh can be called before onCreateView has made the views; in that case there is
        // nothing to update yet.
        if (statusText == null) {
            return;
        }
        boolean signedIn = AppHelpers.isSignedIn();
        statusText.setText(signedIn ? R.string.screen_profile_signed_in : R.string.screen_profile_signed_out);
        // AppHelpers picks a color resource from prefs, and it is resolved against the current
        // context.
        statusText.setTextColor(ContextCompat.getColor(requireContext(), AppHelpers.getAccountStateColorRes(prefs)));
        signInButton.setVisibility(signedIn ? View.GONE : View.VISIBLE);
        signOutButton.setVisibility(signedIn ? View.VISIBLE : View.GONE);
    }

    /**
     * The listeners stop with the user, so nothing more of his arrives.
     */
    private void signOut() {
        // Signs out first, then stops the cloud listeners, then refreshes, so the status and
        // buttons show the signed-out state.
        AppHelpers.signOutUser(requireContext());
        DatabaseSync.getCloudSyncManager().removeListeners();
        refresh();
    }

    private Button addButton(LinearLayout layout, int textRes, View.OnClickListener onClick) {
        Button button = new Button(layout.getContext());
        button.setText(textRes);
        button.setOnClickListener(onClick);
        layout.addView(button);
        return button;
    }

    private void shareOnFacebook(MainView mainView) {
        // The application context is captured now, so the share callback does not need
        // requireContext when it runs later.
        Context appContext = requireContext().getApplicationContext();
        mainView.shareFacebookLink(error -> {
            // Only a share that returns no error is marked done; with upload true, DatabaseSync
            // also sets app_settings_need_upload and syncs.
            if (error == null) {
                DatabaseSync.setSharingOnFacebookDone(appContext, prefs, true);
            }
        });
    }
}
