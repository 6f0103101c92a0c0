/*
 * Robolectric tests of MainActivity's screens and lifecycle: the drawer and the Back path through
 * the screens it opens, the hidden panel, theme and night switches across a recreate, toolbar
 * search, the unlock bottom sheet and the reminder alarm set on stop. setUp empties
 * TheoryDatabase's static instance field and opens the "app_settings" preferences, which some
 * tests preset before start builds the activity. start sets the activity up and idles the main
 * looper. shown gives the fragment in main_activity_view, which every assert about the current
 * screen inspects. select runs a drawer item and idles so the fragment change has happened.
 */
package com.lanrizo.theorytest.startscreen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.lanrizo.theorytest.R;
import com.lanrizo.theorytest.auxiliary.AppHelpers;

import app.theory.db.TheoryDatabase;
import casestudy.CaseStudyFragment;
import home.HomeFragment;
import learn.LearnFragment;
import main.NewsFragment;
import profile.ProfileFragment;
import reminder.DidYouPassDialog;
import search.SearchFragment;
import settings.SettingsFragment;
import stats.StatsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Field instance = TheoryDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    /**
     * intent is null for a plain launch, or the intent a notification would open.
     */
    private static ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_activity_view);
    }

    /**
     * performIdentifierAction returns false when no item has that id or nothing handled it, so the
     * assert catches a missing or ignored drawer entry.
     */
    private static void select(MainActivity activity, int itemId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().performIdentifierAction(itemId, 0));
        idle();
    }

    /**
     * Depth-first search, parent before children, returning the first TextView whose text equals
     * the string, or null when none does; contentEquals compares against any CharSequence, styled
     * text included.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void startsOnLearnWithTheDrawerItemsItHandles() {
        // A fresh start shows LearnFragment, and each listed id must exist in the drawer menu.
        MainActivity activity = start(null).get();
        assertTrue(shown(activity) instanceof LearnFragment);
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int id : new int[]{R.id.menu_learn_the_theory, R.id.menu_my_profile, R.id.menu_statistics,
                R.id.menu_cases_studies, R.id.menu_practice_tests, R.id.menu_highway_code, R.id.menu_what_is_new,
                R.id.menu_settings, R.id.menu_buy_full_theory_manually, R.id.nav_item_themes,
                R.id.nav_item_on_off_themes, R.id.nav_item_videos_collection}) {
            assertNotNull(menu.findItem(id));
        }
        assertTrue(menu.findItem(R.id.menu_cases_studies).isVisible());
    }

    @Test
    public void drawerOpensEachScreenOnceAndBackWalksThePath() {
        ActivityController<MainActivity> controller = start(null);
        MainActivity activity = controller.get();
        // items and screens are paired by index: selecting items[i] must show screens[i].
        int[] items = {R.id.menu_my_profile, R.id.menu_statistics, R.id.menu_cases_studies, R.id.menu_practice_tests,
                R.id.menu_what_is_new, R.id.menu_settings};
        Class<?>[] screens = {ProfileFragment.class, StatsFragment.class, CaseStudyFragment.class, HomeFragment.class,
                NewsFragment.class, SettingsFragment.class};
        for (int i = 0; i < items.length; i++) {
            select(activity, items[i]);
            assertEquals(screens[i], shown(activity).getClass());
        }
        // Reselecting Settings must keep the same fragment instance rather than add a copy to the
        // path.
        Fragment settings = shown(activity);
        select(activity, R.id.menu_settings);
        assertSame(settings, shown(activity));
        // Back then walks the path in reverse. From Settings (index 5), the loop expects
        // NewsFragment (4) down to ProfileFragment (0); one more Back gives Learn, and a last Back
        // finishes the activity.
        for (int i = screens.length - 2; i >= 0; i--) {
            activity.onBackPressed();
            idle();
            assertEquals(screens[i], shown(activity).getClass());
        }
        activity.onBackPressed();
        idle();
        assertTrue(shown(activity) instanceof LearnFragment);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesTheHiddenPanelFirst() {
        MainActivity activity = start(null).get();
        // The panel toggle is found by its text; Back must hide the panel while Learn stays shown
        // and the activity keeps running.
        findText(shown(activity).getView(), "Show or hide the panel").performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hidden_panel).getVisibility());
        activity.onBackPressed();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.hidden_panel).getVisibility());
        assertTrue(shown(activity) instanceof LearnFragment);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backLeavesATopicOrCaseStudyPracticeForItsListAndKeepsThePath() {
        MainActivity activity = start(null).get();
        // Position 1 of the ListView, the last child of Learn's root, opens topic practice in
        // HomeFragment, and Back from it returns to Learn.
        ViewGroup learn = (ViewGroup) shown(activity).getView();
        ((ListView) learn.getChildAt(learn.getChildCount() - 1)).performItemClick(null, 1, 1); // Attitude
        idle();
        assertTrue(shown(activity) instanceof HomeFragment);
        activity.onBackPressed();
        idle();
        assertTrue(shown(activity) instanceof LearnFragment);
        // Statistics opened after that practice leads Back straight to Learn, so the practice
        // screen was left off the path.
        select(activity, R.id.menu_statistics);
        activity.onBackPressed();
        idle();
        assertTrue(shown(activity) instanceof LearnFragment);
        assertFalse(activity.isFinishing());
        select(activity, R.id.menu_cases_studies);
        // In Case studies, the row at adapter position 1 of the RecyclerView (child 0) is
        // selected, and the second child then opens practice for it; Back from that practice must
        // return to CaseStudyFragment, not Learn.
        ViewGroup cases = (ViewGroup) shown(activity).getView();
        ((RecyclerView) cases.getChildAt(0)).findViewHolderForAdapterPosition(1).itemView.performClick();
        cases.getChildAt(1).performClick(); // Practise selected
        idle();
        assertTrue(shown(activity) instanceof HomeFragment);
        activity.onBackPressed();
        idle();
        assertTrue(shown(activity) instanceof CaseStudyFragment);
    }

    @Test
    public void themeChoiceIsStoredAndSurvivesRecreate() {
        ActivityController<MainActivity> controller = start(null);
        NavigationView nav = controller.get().findViewById(R.id.nav_view);
        // The theme buttons sit in the action view of the nav_item_videos_collection item;
        // theme2_button must store theme 2.
        View themes = nav.getMenu().findItem(R.id.nav_item_videos_collection).getActionView();
        themes.findViewById(R.id.theme2_button).performClick();
        assertEquals(2, AppHelpers.getSelectedTheme(controller.get()));
        // After recreate, the new activity must read the stored theme back, which shows as the
        // fixed text color expected for theme 2.
        controller.recreate();
        idle();
        MainActivity recreated = controller.get();
        assertEquals(0xFF8A5A00, AppHelpers.getThemeTextColor(recreated));

        // Checking the night switch in the recreated drawer turns night mode on, and an activity
        // started afterwards uses the night text color.
        NavigationView recreatedNav = recreated.findViewById(R.id.nav_view);
        ((CompoundButton) recreatedNav.getMenu().findItem(R.id.nav_item_on_off_themes).getActionView()).setChecked(true);
        assertTrue(AppHelpers.isNightModeOn(recreated));
        assertEquals(0xFF90CAF9, AppHelpers.getThemeTextColor(start(null).get()));
    }

    @Test
    public void searchListsMatchesAndCollapsingGoesBack() {
        ActivityController<MainActivity> controller = start(null);
        MainActivity activity = controller.get();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Expanding the search item shows SearchFragment; setQuery with submit false only types,
        // so the match list has to come from the text listener.
        menu.findItem(R.id.action_search).expandActionView();
        idle();
        assertTrue(shown(activity) instanceof SearchFragment);
        // Typing goes through the SearchView's listener to SearchFragment.search.
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery("mirror", false);
        idle();
        assertNotNull(findText(shown(activity).getView(), "Why should you check your mirrors before slowing down?"));
        menu.findItem(R.id.action_search).collapseActionView();
        idle();
        assertTrue(shown(activity) instanceof LearnFragment);
        // Search stays on the path after a recreate: Back from a screen opened then returns to it.
        menu.findItem(R.id.action_search).expandActionView();
        // The search item is left expanded across the recreate; Back from Settings then returning
        // to SearchFragment shows that search stayed on the path.
        controller.recreate();
        idle();
        select(controller.get(), R.id.menu_settings);
        controller.get().onBackPressed();
        idle();
        assertTrue(shown(controller.get()) instanceof SearchFragment);
        // From Practice tests, whose screen hides the toolbar's button as it closes.
        select(controller.get(), R.id.menu_practice_tests);
        ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).expandActionView();
        idle();
        assertTrue(shown(controller.get()) instanceof SearchFragment);
    }

    @Test
    public void unlockSheetShowsOnEveryThirdTestLaunchOnly() {
        // Launch count 2 with test_was_opened set shows no unlock sheet on resume, while count 3
        // shows it under its tag. These are the keys a finished mock test writes, as PracticeTest
        // checks. Each change is made between pause and resume so that onResume reads it.
        prefs.edit().putInt("test_launches_count", 2).commit();
        ActivityController<MainActivity> controller = start(null);
        controller.pause();
        prefs.edit().putBoolean("test_was_opened", true).commit();
        controller.resume();
        idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("bottom_sheet_unlock_container"));
        controller.pause();
        prefs.edit().putInt("test_launches_count", 3).commit();
        controller.resume();
        idle();
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("bottom_sheet_unlock_container"));
    }

    @Test
    public void stopSchedulesTheReminderThatPostsAndOpensTheDialog() throws Exception {
        ActivityController<MainActivity> controller = start(null);
        // Stopping must schedule an alarm five days ahead, allowed to differ by up to 60 s for the
        // time the test itself takes.
        controller.pause().stop();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) controller.get().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        long fiveDays = 5L * 24 * 60 * 60 * 1000;
        assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - fiveDays) < 60_000);

        // Firing the alarm's PendingIntent must post notification 11. Its content intent, started
        // as a new activity, must show DidYouPassDialog, and getNextScheduledAlarm must report no
        // alarm at the end.
        alarm.operation.send();
        idle();
        NotificationManager notifications = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification reminder = shadowOf(notifications).getNotification(11);
        assertNotNull(reminder);

        Intent opened = shadowOf(reminder.contentIntent).getSavedIntent();
        MainActivity fromReminder = start(opened).get();
        assertTrue(fromReminder.getSupportFragmentManager().findFragmentByTag("did_you_pass_your_test_dialog_fragment") instanceof DidYouPassDialog);
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void ratedOrRefusedSkipsTheReminder() {
        // Each key is set alone, after a clear so the other key from the previous round does not
        // carry over, and must keep stop from scheduling any alarm.
        for (String key : new String[]{"rate_done", "dont_show_one_week_no_use_notification"}) {
            prefs.edit().clear().putBoolean(key, true).commit();
            ActivityController<MainActivity> controller = start(null);
            controller.pause().stop();
            assertNull(shadowOf((AlarmManager) controller.get().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        }
    }
}
