/*
 * Holds the title view of a header row in the case study list, looked up once when the holder is
 * built.
 */
package app.casestudy;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrizo.theorytest.R;

public class HeaderViewHolder extends RecyclerView.ViewHolder {
  public TextView title;

  public HeaderViewHolder(View view) {
    super(view);
    title = view.findViewById(R.id.case_study_title);
  }
}
