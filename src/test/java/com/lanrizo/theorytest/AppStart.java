package com.lanrizo.theorytest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Environment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.lanrizo.theorytest.startscreen.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The app's start under Robolectric (not part of the test suite): starts the real Application and
 * MainActivity, then runs the steps of -Dapp.steps, separated by ';': a drawer item's title opens
 * it, "drawer" opens the drawer, "back" presses Back (on the dialog, if one shows), "click:TEXT" taps the shown view with that text or description (or with one of several texts separated by '|'),
 * "type:TEXT" puts TEXT into the shown text field,
 * "answer:TEXT" taps TEXT on the screen the app started for a result and hands its result back. Each
 * step lets a second pass; a screen of the app's own that the app starts is then followed, and
 * what it asks of another app is printed. After the start and each step it prints the texts on
 * screen and writes target/screen-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        // A device with its storage mounted (Robolectric's default is "removed").
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Another app, as a device has: it takes mail, shares, and web and store pages.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName otherApp = new ComponentName("com.example.other", "com.example.other.Main");
        packages.addActivityIfNotPresent(otherApp);
        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addDataScheme("mailto");
        IntentFilter share = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        IntentFilter pages = new IntentFilter(Intent.ACTION_VIEW);
        for (String scheme : new String[]{"http", "https", "market"}) pages.addDataScheme(scheme);
        for (IntentFilter filter : new IntentFilter[]{mail, share, pages}) {
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            packages.addIntentFilterForActivity(otherApp, filter);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        Activity activity = controller.get();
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
            } else if (step.equals("drawer")) {
                ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
            } else if (step.startsWith("click:")) {
                View view = null;
                for (View root : roots(activity)) if (view == null) view = find(root, step.substring(6));
                tap(view, step.substring(6));
            } else if (step.startsWith("type:")) {
                EditText field = null;
                for (View root : roots(activity)) if (field == null) field = findField(root);
                if (field == null) throw new IllegalStateException("no text field shows");
                field.setText(step.substring(5));
            } else if (step.startsWith("answer:")) {
                // The screen the app started for a result: tap the text there and hand back its result.
                ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
                Activity other = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
                        .asSubclass(Activity.class), started.intent).setup().get();
                tap(find(other.getWindow().getDecorView(), step.substring(7)), step.substring(7));
                shadowOf(activity).receiveResult(started.intent, shadowOf(other).getResultCode(), shadowOf(other).getResultIntent());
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
            // A second passes, as on a device: delayed work runs, and work done off the main thread
            // (e.g. Functions calls) delivers its results.
            for (int i = 0; i < 50; i++) {
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
            activity = controller.get(); // a new instance after the app recreates itself
            // What the app started: a screen of its own goes on as the start, what it asks of
            // another app is printed, and a screen started for a result waits for "answer:".
            StringBuilder asked = new StringBuilder();
            for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).peekNextStartedActivityForResult()) != null
                    && next.requestCode < 0; ) {
                shadowOf(activity).getNextStartedActivityForResult();
                Intent started = next.intent;
                if (started.getComponent() != null && started.getComponent().getPackageName().equals(activity.getPackageName())) {
                    controller = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                            .asSubclass(Activity.class), started).setup().visible();
                    activity = controller.get();
                } else {
                    Intent intent = Intent.ACTION_CHOOSER.equals(started.getAction()) ? started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
                    CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
                    asked.append("  intent: ").append(intent.getAction()).append(' ').append(intent.getData())
                            .append(text == null ? "" : " text: " + text.toString().replaceAll("\\s+", " ").trim()).append('\n');
                }
            }
            show(activity, ++n, step);
            System.out.print(asked);
        }
    }

    private static void show(Activity activity, int n, String step) throws Exception {
        ShadowLooper.idleMainLooper();
        // The screen as the device (1080x1920) lays it out, with a shown dialog drawn over its middle.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        StringBuilder texts = new StringBuilder();
        for (View root : roots(activity)) {
            canvas.save();
            canvas.translate((1080 - root.getWidth()) / 2f, (1920 - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
            collect(root, texts);
        }
        System.out.println("== screen " + n + " (" + step + ") ==" + texts);
        if (activity.isFinishing()) System.out.println("  the app has closed");
        Cursor downloads = ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query());
        while (downloads.moveToNext()) {
            System.out.println("  download: " + downloads.getString(downloads.getColumnIndex(DownloadManager.COLUMN_URI))
                    + " -> " + downloads.getString(downloads.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
        }
        downloads.close();
        File file = new File("target/screen-" + n + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static void tap(View view, String text) {
        if (view == null) throw new IllegalStateException("nothing shows " + text);
        // The tap goes to the row or control that holds the text.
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
    }

    /** The activity's window, then the dialog shown over it, if any. */
    private static View[] roots(Activity activity) {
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

    /** The shown text field. */
    private static EditText findField(View view) {
        if (view instanceof EditText && view.isShown()) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findField(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The shown view with the text or description, or with one of the texts separated by '|'. */
    private static View find(View view, String text) {
        for (String one : text.split("\\|")) {
            if (view.isShown() && (one.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())
                    || view instanceof TextView && one.contentEquals(((TextView) view).getText()))) return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
