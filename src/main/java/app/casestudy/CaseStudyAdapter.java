/*
 * Supplies a RecyclerView with case study rows and header rows from a list of items, and picks
 * each row's layout by whether its item is a header. Selection is tracked as a list of item keys.
 * toggleSelection adds or removes a key and rebinds that row, and onBindViewHolder shows the
 * checkmark when the row's key is in the list. Each case study row also fills five result icons
 * from the number of its answer records with a positive score.
 */
package app.casestudy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the dropdown table of case studies
 */

public class CaseStudyAdapter extends RecyclerView.Adapter {
  private List<CaseStudyItem> items;
  /**
   * Rows are matched to selection by key, not by position; toggleSelection adds a key only when it
   * is absent.
   */
  private ArrayList<String> selectedKeys = new ArrayList<>();
  private LayoutInflater inflater;
  private Context context;


  public CaseStudyAdapter(Context context, List<CaseStudyItem> items) {
    this.context = context;
    inflater = LayoutInflater.from(context);
    this.items = items;
  }

  public CaseStudyItem getItem(int position) {
    return items.get(position);
  }

  /**
   * Returns the live list itself, so callers see and can change the adapter's selection.
   */
  public ArrayList<String> getSelectedKeys() {
    return selectedKeys;
  }

  /**
   * Clicking a row whose key is already selected removes the key, and rebinding that row then
   * hides its checkmark.
   */
  public void toggleSelection(View view, int position) {
    //for when list item is clicked to toggle checkmark display on or off
    String caseStudyKey = items.get(position).getKey();
    if (selectedKeys.contains(caseStudyKey)) {
      selectedKeys.remove(caseStudyKey);
      notifyItemChanged(position);
    } else {
      selectedKeys.add(caseStudyKey);
      notifyItemChanged(position);
    }
  }

  public void setSelectedKeys(ArrayList<String> inputSelectedKeys) {
    // Keeps the caller's list itself, so later toggles change that same list.
    selectedKeys = inputSelectedKeys;
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public int getItemViewType(int position) {
    //1 is a header row, 0 is a case study row
    if (getItem(position).isHeader()) {
      // onCreateViewHolder and onBindViewHolder switch on these same two values, so all three must
      // stay in step.
      return 1;
    } else {
      return 0;
    }
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    CaseStudyItem item = items.get(position);
    // Branches on the holder's type, which matches the item's type because both come from
    // getItemViewType.
    switch (holder.getItemViewType()) {
      case 0:
        //binding the case study item data to the row components
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        //show the checkmark if the key for that case study is in the selectedKeys list
        boolean isSelected = this.selectedKeys.contains(item.getKey());
        if (isSelected) {
          itemViewHolder.checkmark.setVisibility(View.VISIBLE);
        } else {
          itemViewHolder.checkmark.setVisibility(View.INVISIBLE);
        }
        // Numbering uses the raw position, so headers are counted: a case study at position 3 is
        // titled "Case Study 4".
        itemViewHolder.title.setText("Case Study " + (position + 1));
        int resultCount = 0;
        for (AnswerRecord answerRecord : item.getAnswerRecords()) {
          if (answerRecord.getScore() > 0) {
            resultCount++;
          }
        }

        //one result icon is filled in for each answer record with a positive score
        if (resultCount >= 1) {
          // Both branches set an image because recycled holders keep the previous row's icons.
          // With resultCount 3, icons one to three get the first image and icons four and five get
          // the second.
          itemViewHolder.resultIcon1.setImageResource(2131231038);
        } else {
          itemViewHolder.resultIcon1.setImageResource(2131231037);
        }
        if (resultCount >= 2) {
          itemViewHolder.resultIcon2.setImageResource(2131231038);
        } else {
          itemViewHolder.resultIcon2.setImageResource(2131231037);
        }
        if (resultCount >= 3) {
          itemViewHolder.resultIcon3.setImageResource(2131231038);
        } else {
          itemViewHolder.resultIcon3.setImageResource(2131231037);
        }
        if (resultCount >= 4) {
          itemViewHolder.resultIcon4.setImageResource(2131231038);
        } else {
          itemViewHolder.resultIcon4.setImageResource(2131231037);
        }
        // The fifth icon takes the first image only when the count is exactly 5.
        if (resultCount == 5) {
          itemViewHolder.resultIcon5.setImageResource(2131231038);
        } else {
          itemViewHolder.resultIcon5.setImageResource(2131231037);
        }

        break;


      case 1:
        HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
        headerHolder.title.setText("Case Study " + (position + 1));
    }
  }


  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    // Stays null for any view type other than 0 or 1.
    RecyclerView.ViewHolder holder = null;
    View view = null;
    switch (viewType) {
      case 0:
        // Not attached to parent here, because RecyclerView attaches the row itself.
        view = inflater.inflate(2131493021, parent, false);
        holder = new ItemViewHolder(view);
        break;
      case 1:
        view = inflater.inflate(2131493020, parent, false);
        holder = new HeaderViewHolder(view);
        break;
    }
    return holder;
  }


}
