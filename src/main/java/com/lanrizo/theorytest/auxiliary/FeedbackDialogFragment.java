/*
 * Builds a dialog whose write button opens the support email for the stored user id; its close
 * button only dismisses it.
 */
package com.lanrizo.theorytest.auxiliary;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lanrizo.theorytest.R;

/**
 * Asks for feedback and opens the support email.
 */
public class FeedbackDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        // Reads the id stored under unique_user_id, or an empty string if none has been saved yet.
        String userId = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getString("unique_user_id", "");
        // The id is read once, when the dialog is built, and captured by the button's listener. A
        // null listener on the negative button just dismisses the dialog.
        return new AlertDialog.Builder(context)
                .setTitle(R.string.screen_feedback_title)
                .setMessage(R.string.screen_feedback_message)
                .setPositiveButton(R.string.screen_feedback_write,
                        (dialog, which) -> AppHelpers.sendSupportEmail(context, userId))
                .setNegativeButton(R.string.screen_close, null)
                .create();
    }
}
