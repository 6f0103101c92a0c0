/*
 * Looks up the views of an already inflated fragment_sub_dialog_pro layout once, so
 * PaywallFragment can reach its title, subtitle, six benefit texts and subscribe button through
 * fields.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanrizo.theorytest.R;

/**
 * The views of fragment_sub_dialog_pro that PaywallFragment uses.
 */
public final class FragmentSubDialogProBinding {
    private final View rootView;
    public final TextView titleText;
    public final TextView subtitleText;
    public final TextView firstBenefit;
    public final TextView secondBenefit;
    public final TextView thirdBenefit;
    public final TextView fourthBenefit;
    public final TextView fifthBenefit;
    public final TextView topicsBenefit;
    public final Button subscribeButton;

    /**
     * Each field is null if the layout has no view with that id.
     */
    private FragmentSubDialogProBinding(View root) {
        rootView = root;
        titleText = root.findViewById(R.id.title_text);
        subtitleText = root.findViewById(R.id.subtitle_text);
        firstBenefit = root.findViewById(R.id.first_benefit);
        secondBenefit = root.findViewById(R.id.second_benefit);
        thirdBenefit = root.findViewById(R.id.third_benefit);
        fourthBenefit = root.findViewById(R.id.fourth_benefit);
        fifthBenefit = root.findViewById(R.id.fifth_benefit);
        topicsBenefit = root.findViewById(R.id.topics_benefit);
        subscribeButton = root.findViewById(R.id.subscribe_button);
    }

    /**
     * Does not inflate anything: the view passed in must already be the inflated layout.
     */
    public static FragmentSubDialogProBinding bind(View view) {
        return new FragmentSubDialogProBinding(view);
    }
}
