/*
 * Runs the app's shell under Robolectric: the launcher list and where its entries lead, the About
 * screen opened from the menu, the store links picked by the market_store setting, the
 * AspectRatioImageView and DetachingRecyclerView views, Glide's decode format and the preferences
 * fragment. Store tests swap the static context of AndromoApplication through reflection so the
 * link code reads overridden strings, and the @After hook puts the real Application back. The
 * withString helper builds those overrides by wrapping a Context whose Resources give one string
 * id a chosen value and pass every other id to the context below.
 */
package com.midanor.ce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The app's shell: launcher, About, store links, custom views, Glide and preferences. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * The Robolectric Application for this test; at start AndromoApplication.getContext() must
     * return this same instance, and restoreContext writes it back.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs after every test, failed ones too, so a context swapped in by setAppContext cannot
     * reach the next test, which would otherwise see the overridden store strings.
     */
    @After
    public void restoreContext() throws Exception {
        setAppContext(app);
    }

    @Test
    public void startsToLauncherWithItsEntries() {
        // The application must have stored itself as the shared context before any activity is
        // built; the store tests later replace this same field.
        assertSame(app, AndromoApplication.getContext());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.list);
        // Four launcher entries; the first and last are checked by their titles.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Tones", list.getAdapter().getItem(0));
        assertEquals("More apps", list.getAdapter().getItem(3));
        // Position and id are both 1 and the view is null; the screen that entry opens is read
        // from the recorded intent's class name, since Robolectric records the start instead of
        // running it.
        list.performItemClick(null, 1, 1);
        assertEquals("com.midanor.ce.Audio259406",
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutOpensFromTheMenuAndShowsTheAppDetails() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Selecting About only records an intent, so the test builds AndromoAboutActivity from
        // that intent itself to check what it shows.
        main.onOptionsItemSelected(new RoboMenuItem(AndromoActivity.MENU_ABOUT));
        Intent about = shadowOf(main).getNextStartedActivity();
        AndromoAboutActivity activity = Robolectric.buildActivity(AndromoAboutActivity.class, about).setup().get();
        assertEquals("About Midanor CE", activity.getSupportActionBar().getTitle());
        assertEquals("Version 1.0", text(activity, R.id.app_version));
        assertEquals("Developed by Example Studio", text(activity, R.id.app_developer));
        assertEquals("Build 5.1.1/457", text(activity, R.id.build_version));
        assertEquals("Copyright © 2018", text(activity, R.id.copyright));
        assertEquals(View.GONE, activity.findViewById(R.id.andromo_logo).getVisibility());
        // The action bar's home item finishes the About screen.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storeLinkOpensTheMarketOrFallsBackToTheWeb() {
        // No app resolves the market: URI yet, so the link falls back to the Play Store web page.
        new Market215548().runIntent(app);
        assertEquals("http://play.google.com/store/apps/details?id=com.midanor.ce",
                shadowOf(app).getNextStartedActivity().getDataString());
        ResolveInfo market = new ResolveInfo();
        market.activityInfo = new ActivityInfo();
        market.activityInfo.packageName = "store";
        market.activityInfo.name = "store.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=com.midanor.ce")), market);
        new Market215548().runIntent(app);
        assertEquals("market://details?id=com.midanor.ce", shadowOf(app).getNextStartedActivity().getDataString());
        // The developer link encodes the space in the developer name as a plus in the query.
        new Market215549().runIntent(app);
        assertEquals("http://play.google.com/store/apps/developer?id=Example+Studio",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void storeSettingChoosesAmazonOrTheAlternateStore() throws Exception {
        // The store choice is taken from the swapped application context: runIntent still gets the
        // plain app here, yet the Amazon address results.
        setAppContext(withStore("amazon", ""));
        new Market215548().runIntent(app);
        assertEquals("http://www.amazon.com/gp/mas/dl/com.midanor.ce",
                shadowOf(app).getNextStartedActivity().getDataString());
        new Market215549().runIntent(app);
        // Unlike the Play link, the Amazon developer link keeps the raw name, space included.
        assertEquals("http://www.amazon.com/gp/mas/dl/Example Studio",
                shadowOf(app).getNextStartedActivity().getDataString());

        setAppContext(withStore("alternate", ""));
        new Market215548().runIntent(withStore("alternate", "https://store.test/app?"));
        assertEquals("https://store.test/app?details?id=com.midanor.ce",
                shadowOf(app).getNextStartedActivity().getDataString());
        new Market215548().runIntent(app);
        // With the alternate store chosen and the plain app passed in, no activity is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void emptyAmazonIdShowsTheToast() throws Exception {
        setAppContext(withStore("amazon", ""));
        // The sublink is overridden to a details link that carries no id parameter, so no Amazon
        // id can be taken from it.
        Context noId = withString(R.string.Market215548_sublink, "details?hl=en", withStore("amazon", ""));
        new Market215548().runIntent(noId);
        assertNull(shadowOf(app).getNextStartedActivity());
        // Instead of starting anything, the link shows this toast.
        assertEquals("Unable to open the store link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aspectRatioImageViewFollowsItsDrawable() {
        // banner.png is 96x24 (4:1), shown in a 400x400 spec.
        assertEquals(400 + "x" + 100, measure("width", 1, 400, 400));
        // Fitting height alone, height takes the full 400 and width follows the 4:1 drawable: 400
        // × 4 = 1600, wider than the spec.
        assertEquals(1600 + "x" + 400, measure("height", 1, 400, 400));
        // Fitting both, a 400 wide view needs 100 high, which fits within 400, so width decides.
        assertEquals(400 + "x" + 100, measure("width|height", 1, 400, 400));
        // Here 400 wide would need 100 high, over the 40 limit, so height decides: 40 × 4 = 160
        // wide.
        assertEquals(160 + "x" + 40, measure("width|height", 1, 400, 40));
        // Capped at half the 200 px wide parent.
        assertEquals(100 + "x" + 25, measure("width|height", 0.5f, 400, 400));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        content.addView(recycler);
        // Adding the view to the activity's content attaches it to the window; removing it
        // detaches it, and the view then clears its own adapter.
        assertNotNull(recycler.getAdapter());
        content.removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideDecodesArgb8888() throws Exception {
        // Read by reflection from the Glide instance that Glide.get builds for the app, so the
        // assertion sees the format the app's Glide setup chose.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(app)));
    }

    @Test
    public void preferencesFragmentAttachesToAnActivity() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Set before the fragment is added, since the fragment inflates its views with the
        // activity's theme.
        activity.setTheme(R.style.AppTheme);
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow runs the transaction at once, so isAdded is already true on the next line.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        assertTrue(fragment.isAdded());
        assertNotNull(fragment.getPreferenceManager());
    }

    /**
     * Builds a 200×200 parent and an AspectRatioImageView whose parentId names it, measures the
     * view with the given exact specs and returns "WIDTHxHEIGHT"; with widthRatio 0.5 the width is
     * capped at 100 of the parent's 200, giving 25 high at 4:1.
     */
    private String measure(String fit, float widthRatio, int width, int height) {
        FrameLayout parent = new FrameLayout(app);
        // R.id.list is used only as an id the parentId attribute "@id/list" can name.
        parent.setId(R.id.list);
        parent.setLayoutParams(new ViewGroup.LayoutParams(200, 200));
        AspectRatioImageView view = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, fit)
                .addAttribute(R.attr.parentId, "@id/list")
                .addAttribute(R.attr.widthRatio, String.valueOf(widthRatio))
                .build());
        view.setImageResource(R.drawable.banner);
        // The view joins the parent before measuring so its parentId lookup can find the parent.
        parent.addView(view);
        // Both specs are EXACTLY, so any other size in the result comes from the view's own
        // measuring.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The app with the store setting and alternate store address set as given. */
    private Context withStore(String store, String alternateUri) {
        // The alternate URI override is built first and the store name wraps it, so a lookup
        // passes the store wrapper, then the alternate wrapper, then the app.
        return withString(R.string.market_store, store, withString(R.string.market_alternate_store_uri, alternateUri, app));
    }

    /**
     * Returns a Context whose Resources answer getString and getText for id with value and send
     * every other id to base's Resources, so wrappers can be stacked one string at a time.
     */
    private static Context withString(final int id, final String value, final Context base) {
        final Resources res = base.getResources();
        // Built from base's assets, metrics and configuration; only getString and getText are
        // overridden, so other lookups read those assets directly and skip base's overrides.
        final Resources changed = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String getString(int resId) {
                return resId == id ? value : base.getResources().getString(resId);
            }

            @Override
            public CharSequence getText(int resId) {
                return resId == id ? value : base.getResources().getText(resId);
            }
        };
        return new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return changed;
            }

            @Override
            public Context getApplicationContext() {
                // Returns the wrapper itself, so code that takes the application context from it
                // still reads the overridden strings.
                return this;
            }

            @Override
            public void startActivity(Intent intent) {
                // Forwarded to base; at the bottom of the chain that is the app, so started
                // intents are recorded on the app's shadow where the tests read them.
                base.startActivity(intent);
            }
        };
    }

    /**
     * Writes the static field named context on AndromoApplication, passing null as the target
     * because the field is static; restoreContext undoes it.
     */
    private static void setAppContext(Context context) throws Exception {
        Field field = AndromoApplication.class.getDeclaredField("context");
        field.setAccessible(true);
        field.set(null, context);
    }
}
