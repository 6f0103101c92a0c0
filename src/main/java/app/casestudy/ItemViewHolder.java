/*
 * Holds the views of one case study row: its checkmark, title and five result icons. Each is
 * looked up by id once, when the holder is built, so binding a row reuses these references instead
 * of searching the layout again.
 */
package app.casestudy;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrizo.theorytest.R;

public class ItemViewHolder extends RecyclerView.ViewHolder {
  public ImageView checkmark;
  public TextView title;
  public ImageView resultIcon1;
  public ImageView resultIcon2;
  public ImageView resultIcon3;
  public ImageView resultIcon4;
  public ImageView resultIcon5;

  public ItemViewHolder(View view) {
    super(view);
    // Any of these fields is null if the inflated row layout lacks that id, since findViewById
    // returns null then.
    checkmark = view.findViewById(R.id.case_study_checkmark);
    title = view.findViewById(R.id.case_study_title);
    resultIcon1 = view.findViewById(R.id.case_study_result_icon_1);
    resultIcon2 = view.findViewById(R.id.case_study_result_icon_2);
    resultIcon3 = view.findViewById(R.id.case_study_result_icon_3);
    resultIcon4 = view.findViewById(R.id.case_study_result_icon_4);
    resultIcon5 = view.findViewById(R.id.case_study_result_icon_5);
  }
}
