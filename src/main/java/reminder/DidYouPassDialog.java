/*
 * Asks in a dialog whether the user passed. The yes button writes
 * dont_show_one_week_no_use_notification as true in app_settings and then closes. The not-yet
 * button only closes, so the question can be asked again on a later reminder. SettingsFragment's
 * reminder switch reads the same key, so after a yes it shows as switched on.
 */
package reminder;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lanrizo.theorytest.R;

/**
 * Shown from the one-week reminder. A pass stops the reminder for good.
 */
public class DidYouPassDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView question = new TextView(context);
        question.setText(R.string.screen_did_you_pass);
        layout.addView(question);

        Button yes = new Button(context);
        yes.setText(R.string.screen_did_you_pass_yes);
        yes.setOnClickListener(v -> onPassed());
        layout.addView(yes);

        Button notYet = new Button(context);
        notYet.setText(R.string.screen_did_you_pass_not_yet);
        notYet.setOnClickListener(v -> dismiss());
        layout.addView(notYet);
        return layout;
    }

    /**
     * apply writes to disk in the background, so dismiss does not wait for the write to finish.
     */
    private void onPassed() {
        requireContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putBoolean("dont_show_one_week_no_use_notification", true).apply();
        dismiss();
    }
}
