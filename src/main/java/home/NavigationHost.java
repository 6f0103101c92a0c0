package home;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;

/**
 * The activity that owns the drawer and the screens' back stack.
 */
public interface NavigationHost {
    NavigationView getNavigationView();

    void onBackRequested();

    void onPromoChosen(boolean promoDialog);

    void showCaseStudyPractice(ArrayList<String> keys);
}
