/*
 * Robolectric tests of Market239419.runIntent, which opens the app's store page. install()
 * registers a stub viewer activity for one URI scheme in the shadow package manager. tap() makes
 * unhandled intents fail, runs the link, and returns the started intent's data or null. The static
 * StoreHelper.store and customStoreUrl choose the link form, and the @After method resets them to
 * GOOGLE_PLAY and "" because tests share them.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest
{
    private static final String PKG = "com.WelvaRio.yahabibaalqolbi.jagoandevelopers";
    /**
     * Each test's shadow package manager and started-activity queue belong to this application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void googlePlay()
    {
        StoreHelper.store = StoreHelper.GOOGLE_PLAY;
        StoreHelper.customStoreUrl = "";
    }

    @Test
    public void storeAppGetsTheMarketLink()
    {
        install("market");
        assertEquals("market://details?id=" + PKG, tap(app));
    }

    @Test
    public void browserGetsTheWebLinkWithoutStoreApp()
    {
        install("http");
        // Without a market viewer, the http form is used and the http viewer opens it.
        assertEquals("http://play.google.com/store/apps/details?id=" + PKG, tap(app));
    }

    @Test
    public void amazonAndCustomStoreSettingsGiveTheirLinks()
    {
        install("amzn");
        // The http viewer is also what lets the CUSTOM setting's http URL open.
        install("http");
        StoreHelper.store = StoreHelper.AMAZON;
        assertEquals("amzn://apps/" + PKG, tap(app));
        StoreHelper.store = StoreHelper.CUSTOM;
        StoreHelper.customStoreUrl = "http://store.example/app/";
        assertEquals("http://store.example/app/" + PKG, tap(app));
    }

    @Test
    public void amazonLinkWithoutPackageOrNoAppToOpenItShowsTheToast()
    {
        StoreHelper.store = StoreHelper.AMAZON;
        Resources base = app.getResources();
        // Only the sublink string is changed, to a developer path; with the AMAZON setting this
        // yields no opened link, only the toast.
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration())
        {
            @Override
            public String getString(int id)
            {
                return id == R.string.Market239419_sublink ? "developer?id=Jagoan" : super.getString(id);
            }
        };
        // The wrapper returns itself as the application context, so runIntent reads the changed
        // resources whichever context it uses.
        assertNull(tap(new ContextWrapper(app)
        {
            @Override
            public Context getApplicationContext()
            {
                return this;
            }

            @Override
            public Resources getResources()
            {
                return resources;
            }
        }));
        assertEquals("Unable to open the store", ShadowToast.getTextOfLatestToast());
        // Clearing the toasts makes sure the next assert sees only the toast from the second tap.
        ShadowToast.reset();
        StoreHelper.store = StoreHelper.GOOGLE_PLAY;
        // This test installs no viewer, so the GOOGLE_PLAY link has no app to open it.
        assertNull(tap(app));
        assertEquals("Unable to open the store", ShadowToast.getTextOfLatestToast());
    }

    /** An app that views links of the scheme. */
    private void install(String scheme)
    {
        ComponentName viewer = new ComponentName("viewer." + scheme, "Viewer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /** The store link tapped: the link that an app opened, or null. */
    private String tap(Context context)
    {
        // With activity checking on, starting an intent that no activity matches throws
        // ActivityNotFoundException instead of being recorded, which lets the no-app case return
        // null.
        shadowOf(app).checkActivities(true);
        new Market239419().runIntent(context);
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }
}
