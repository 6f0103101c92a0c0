/*
 * Polls DownloadManager every 500 ms for one download id and shows its percentage until the
 * download ends. On success the button reads OK. On failure it becomes a delete button that calls
 * MainView.deleteFailedDownload for the pack, found by comparing the download id with the stored
 * CGI extra id. Polling starts with the view and stops when the view is destroyed.
 */
package downloads;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import main.MainView;

/**
 * Shows a video pack download's progress from DownloadManager and its end. A failed download
 * offers to delete what was written of it.
 */
public class DownloadFileDialog extends DialogFragment {
    /**
     * Uses the main looper, so progress updates touch views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView statusText;
    private Button button;
    private long downloadId;
    private int videosType;

    /**
     * Only the download id is passed in; the pack type is worked out in onCreate.
     */
    public static DownloadFileDialog newInstance(long downloadId) {
        DownloadFileDialog dialog = new DownloadFileDialog();
        Bundle args = new Bundle();
        args.putLong("download_id", downloadId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = requireArguments();
        downloadId = args.getLong("download_id");
        // The pack is the one whose stored id is this download's. It is kept in the arguments, as
        // DownloadService removes the stored id when the download ends.
        if (!args.containsKey("videos_type")) {
            // If the stored CGI extra id equals this download's id, the type is 1; otherwise it is
            // 0. For example, ids 42 and 42 give 1, and ids 7 and 42 give 0.
            args.putInt("videos_type", requireContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                    .getLong("cgi_extra_videos_downloading_id", -1) == downloadId ? 1 : 0);
        }
        videosType = args.getInt("videos_type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // These are raw pixel values, not scaled by screen density.
        layout.setPadding(48, 48, 48, 48);
        statusText = new TextView(requireContext());
        statusText.setTextSize(18);
        button = new Button(requireContext());
        button.setText("Hide");
        button.setOnClickListener(v -> dismiss());
        layout.addView(statusText);
        layout.addView(button);
        // Posted rather than called, so the first query runs after the view is returned.
        handler.post(this::updateProgress);
        return layout;
    }

    private void updateProgress() {
        DownloadManager manager = (DownloadManager) requireContext().getSystemService(Context.DOWNLOAD_SERVICE);
        int status = DownloadManager.STATUS_FAILED;
        long done = 0;
        long total = -1;
        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId));
        // If the query returns no row, the defaults make the download count as failed.
        if (cursor != null && cursor.moveToFirst()) {
            status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            done = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        }
        if (cursor != null) {
            cursor.close();
        }
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            statusText.setText("Download complete");
            button.setText("OK");
        } else if (status == DownloadManager.STATUS_FAILED) {
            statusText.setText("Download failed");
            button.setText("Delete");
            // Replaces the hide listener, so the button now deletes the partial file and closes
            // the dialog.
            button.setOnClickListener(v -> {
                ((MainView) requireActivity()).deleteFailedDownload(videosType);
                dismiss();
            });
        } else {
            // For example, 50 MB done of 200 MB shows 25%. While the total is unknown (-1), a
            // plain message shows instead of a percentage.
            statusText.setText(total > 0 ? "Downloading: " + (done * 100 / total) + "%" : "Downloading...");
            handler.postDelayed(this::updateProgress, 500);
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels the pending update, so updateProgress never runs against destroyed views.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
}
