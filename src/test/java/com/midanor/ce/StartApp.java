/*
 * Runs as one Robolectric test that serves as a start command rather than a check. start resolves
 * the launcher activity from the manifest, may navigate once through open, lets Host run the
 * services started so far, then passes the final activity to shoot. shoot draws the window's decor
 * view into a bitmap, writes it as PNG and has printTexts list every visible text in the view
 * tree. Native graphics mode lets drawing produce real pixels.
 */
package com.midanor.ce;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The start command: boots the app in Robolectric as Android would (the Application, then the
 * manifest's launcher activity), opens the launcher entry or menu item named by the system
 * property {@code open}, if any, saves a screenshot to target/screen.png and prints the texts on
 * screen. It does the host's part for services: it runs the services a screen starts and binds
 * the ones it binds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Made before any screen starts; runStartedServices later runs the services the screens
        // started.
        Host host = new Host();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) throws if the manifest has no matching launcher activity, and takes the first
        // when there are several.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> launcherClass =
                Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcherClass, launch).setup().get();
        // The empty default means no navigation: the launcher screen is what gets shot.
        String open = System.getProperty("open", "");
        if (!open.isEmpty()) {
            activity = open(activity, open);
        }
        // Runs after navigation, so services started by a newly opened screen are run too.
        host.runStartedServices();
        shoot(activity);
    }

    /** Clicks the launcher entry titled {@code name}, or the options menu item of that title. */
    private static Activity open(Activity activity, String name) throws Exception {
        // Null on screens without R.id.list; the loop guard then skips the list search.
        ListView list = (ListView) activity.findViewById(R.id.list);
        boolean found = false;
        // Every entry with a matching title is clicked, not just the first; found only records
        // that one matched.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            if (name.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
                found = true;
            }
        }
        // The menu is tried only when no list entry matched, and only the About item is known by
        // title.
        if (!found && name.equals(activity.getString(R.string.menu_about))) {
            activity.onOptionsItemSelected(new RoboMenuItem(AndromoActivity.MENU_ABOUT));
            found = true;
        }
        if (!found) {
            throw new IllegalArgumentException("No entry or menu item named " + name);
        }
        // Clicks record intents rather than start screens; with no intent, or one with no
        // component, the current activity is kept and what was started is printed.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            System.out.println("Opened: " + (next == null ? "nothing" : next));
            return activity;
        }
        Class<? extends Activity> nextClass =
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        // The next activity is built from the recorded intent, so its extras reach it.
        return Robolectric.buildActivity(nextClass, next).setup().get();
    }

    private static void shoot(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The size is the decor view's current layout, which setup has already run.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        // The path is relative to the working directory, and the target directory must already
        // exist.
        try (FileOutputStream o = new FileOutputStream("target/screen.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " (target/screen.png)");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A hidden or gone view ends the walk for its whole subtree, including children marked
        // visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text views with empty text print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
