/*
 * Completed items counted against all items, as ProgressManager reports them.
 */
package progress;

public interface TestProgress {
    int getCompletedCount();

    int getItemCount();
}
