package home;

import com.google.android.material.navigation.NavigationView;

/**
 * The activity that owns the drawer and the screens' back stack.
 */
public interface NavigationHost {
    NavigationView getNavigationView();

    void onBackRequested();

    void onPromoChosen(boolean promoDialog);
}
