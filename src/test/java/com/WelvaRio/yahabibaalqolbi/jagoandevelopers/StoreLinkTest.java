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
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest
{
    private static final String PKG = "com.WelvaRio.yahabibaalqolbi.jagoandevelopers";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noActivityWithoutAnApp()
    {
        shadowOf(app).checkActivities(true);
    }

    @After
    public void googlePlay()
    {
        StoreHelper.store = StoreHelper.GOOGLE_PLAY;
        StoreHelper.customStoreUrl = "";
    }

    @Test
    public void storeAppGetsTheMarketLink()
    {
        installViewer("market");
        new Market239419().runIntent(app);
        assertEquals("market://details?id=" + PKG, opened());
    }

    @Test
    public void browserGetsTheWebLinkWithoutStoreApp()
    {
        installViewer("http");
        new Market239419().runIntent(app);
        assertEquals("http://play.google.com/store/apps/details?id=" + PKG, opened());
    }

    @Test
    public void amazonAndCustomStoreSettingsGiveTheirLinks()
    {
        installViewer("amzn");
        installViewer("http");
        StoreHelper.store = StoreHelper.AMAZON;
        new Market239419().runIntent(app);
        assertEquals("amzn://apps/" + PKG, opened());

        StoreHelper.store = StoreHelper.CUSTOM;
        StoreHelper.customStoreUrl = "http://store.example/app/";
        new Market239419().runIntent(app);
        assertEquals("http://store.example/app/" + PKG, opened());
    }

    @Test
    public void linkWithoutPackageOrAppToOpenItShowsTheToast()
    {
        StoreHelper.store = StoreHelper.AMAZON;
        new Market239419().runIntent(withSublink("developer?id=Jagoan+Developers"));
        assertEquals("Unable to open the store", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();

        StoreHelper.store = StoreHelper.GOOGLE_PLAY;
        new Market239419().runIntent(app);
        assertEquals("Unable to open the store", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void installViewer(String scheme)
    {
        ComponentName viewer = new ComponentName("viewer." + scheme, "Viewer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    private String opened()
    {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    /** The app with another store sublink in its resources. */
    private Context withSublink(final String sublink)
    {
        Resources base = app.getResources();
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration())
        {
            @Override
            public String getString(int id)
            {
                return id == R.string.Market239419_sublink ? sublink : super.getString(id);
            }
        };
        final Context appContext = new ContextWrapper(app)
        {
            @Override
            public Resources getResources()
            {
                return resources;
            }
        };
        return new ContextWrapper(app)
        {
            @Override
            public Context getApplicationContext()
            {
                return appContext;
            }
        };
    }
}
