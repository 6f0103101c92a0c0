package com.lanrizo.theorytest;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.lanrizo.theorytest.startscreen.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric (not part of the test suite): starts the real Application and
 * MainActivity, then runs the steps of -Dapp.steps, separated by ';': a drawer item's title opens
 * it, "back" presses Back (on the dialog, if one shows), "click:TEXT" clicks the shown view with that text. After the start and
 * each step it prints the texts on screen and writes target/screen-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        MainActivity activity = controller.get();
        show(activity, 0, "start");
        String steps = System.getProperty("app.steps", "");
        int n = 0;
        for (String step : steps.split(";")) {
            if (step.trim().isEmpty()) continue;
            step = step.trim();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (step.equals("back") && dialog != null && dialog.isShowing()) {
                dialog.onBackPressed();
            } else if (step.equals("back")) {
                activity.onBackPressed();
            } else if (step.startsWith("click:")) {
                View view = null;
                for (View root : roots(activity)) if (view == null) view = find(root, step.substring(6));
                if (view == null) throw new IllegalStateException("nothing shows " + step.substring(6));
                // The click goes to the row or control that holds the text, as a tap would.
                while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
                    view = (View) view.getParent();
                }
                if (view.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) view.getParent();
                    int position = list.getPositionForView(view);
                    list.performItemClick(view, position, list.getItemIdAtPosition(position));
                } else {
                    view.performClick();
                }
            } else {
                NavigationView nav = activity.findViewById(R.id.nav_view);
                boolean found = false;
                for (int i = 0; i < nav.getMenu().size(); i++) {
                    if (step.contentEquals(nav.getMenu().getItem(i).getTitle())) {
                        nav.getMenu().performIdentifierAction(nav.getMenu().getItem(i).getItemId(), 0);
                        found = true;
                    }
                }
                if (!found) throw new IllegalStateException("no drawer item " + step);
            }
            ShadowLooper.idleMainLooper();
            show(activity, ++n, step);
        }
    }

    private static void show(MainActivity activity, int n, String step) throws Exception {
        ShadowLooper.idleMainLooper();
        StringBuilder texts = new StringBuilder();
        for (View root : roots(activity)) collect(root, texts);
        System.out.println("== screen " + n + " (" + step + ") ==" + texts);
        View root = activity.getWindow().getDecorView();
        {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screen-" + n + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + file.getAbsolutePath());
        }
    }

    /** The activity's window, then the dialog shown over it, if any. */
    private static View[] roots(MainActivity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View decor = activity.getWindow().getDecorView();
        return dialog != null && dialog.isShowing() ? new View[]{decor, dialog.getWindow().getDecorView()} : new View[]{decor};
    }

    private static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static View find(View view, String text) {
        if (view.isShown() && view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
