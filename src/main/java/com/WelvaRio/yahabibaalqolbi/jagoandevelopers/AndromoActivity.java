/*
 * Common base for the app's screens. onCreate lets the subclass lay itself out, then, when the
 * toolbar is enabled and found, installs it as the support action bar, with the Up arrow shown
 * only if a parent is reachable. onPostCreate reads the toolbar's background and title colours and
 * hands them to onToolbarSwatchReady. Up presses go through ParentChecker, which picks the first
 * listed parent class that the package manager knows as an activity of this app.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * Base of the screens: lays the screen out, makes its toolbar the action bar, hands the toolbar's
 * colours on, offers the preferences and leads Up to a parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Set in onCreate only when the toolbar is enabled and present in the layout; it stays null
     * otherwise, which skips the colour hand-off in onPostCreate.
     */
    private Toolbar toolbar;

    /** Lays out the screen (calls setContentView with its layout). */
    protected abstract void setContentView();

    /**
     * When false, the toolbar is never looked up, so no action bar is installed from it and
     * onToolbarSwatchReady is never called.
     */
    protected abstract boolean isToolbarEnabled();

    /** Called once the screen is created, with the toolbar's background and title colours (-1 for none). */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screens this one is reached from. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /** Whether Up leads to a parent screen. */
    protected abstract boolean isParentReachable();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById below, or the toolbar lookup finds nothing.
        setContentView();
        if (isToolbarEnabled())
        {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
            {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null)
                {
                    // The arrow appears only when the subclass says a parent is reachable;
                    // onOptionsItemSelected checks the same flag before acting on Home.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * The colours are handed on after the screen's own onCreate, so the views they tint exist.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null)
        {
            Drawable background = toolbar.getBackground();
            // Only a plain colour background yields a colour; a gradient, image or missing
            // background reports -1.
            int backgroundColor = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
            int titleColor = -1;
            // Toolbar exposes no title view, so the children are scanned for a TextView whose text
            // equals the title; the first match gives the colour, and no match leaves -1.
            for (int i = 0; i < toolbar.getChildCount(); i++)
            {
                View child = toolbar.getChildAt(i);
                if (child instanceof TextView && TextUtils.equals(((TextView) child).getText(), toolbar.getTitle()))
                {
                    titleColor = ((TextView) child).getCurrentTextColor();
                    break;
                }
            }
            // Called only when a toolbar was installed, after the subclass's own onCreate has
            // finished.
            onToolbarSwatchReady(backgroundColor, titleColor);
        }
    }

    protected void setToolbarTitle(int titleResId)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(titleResId);
        } else
        {
            // Without an action bar the title goes to the window instead.
            setTitle(titleResId);
        }
    }

    /**
     * Adds the preferences entry after the screen's own items, unless ownItemsOnly.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean ownItemsOnly)
    {
        if (!ownItemsOnly)
        {
            // The entry carries its own intent, so choosing it opens PodcastPreferences without
            // any handling in onOptionsItemSelected.
            menu.add(R.string.options_menu_preferences).setIntent(new Intent(this, PodcastPreferences.class));
        }
        // The superclass result is what decides whether the menu is displayed.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home is handled here only when Up was enabled; otherwise it falls through to the
        // superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable())
        {
            // When no listed parent resolves, Up is left to the superclass rather than sent to a
            // guessed screen.
            String parent = ParentChecker.findParent(this);
            if (parent != null)
            {
                // navigateUpTo finishes this screen and returns to the named parent.
                navigateUpTo(new Intent().setClassName(this, parent));
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds whether one of a screen's parent screens is an activity of this app.
     */
    public static class ParentChecker
    {
        /**
         * The answer rests only on findParent; e.g. parents {A, B} where only B is a declared
         * activity of the app gives true.
         */
        public boolean isReachable(Activity activity, String navigationStyle)
        {
            return findParent(activity) != null;
        }

        static String findParent(Activity activity)
        {
            // Only AndromoActivity subclasses list parents; any other activity has none.
            if (activity instanceof AndromoActivity)
            {
                String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
                // A null array counts as empty; array order sets priority, and the first entry
                // that resolves wins.
                for (int i = 0; parents != null && i < parents.length; i++)
                {
                    try
                    {
                        // getActivityInfo throws NameNotFoundException for a class the package
                        // does not declare as an activity, which is how each name is tested.
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, parents[i]), 0);
                        return parents[i];
                    } catch (PackageManager.NameNotFoundException e)
                    {
                        // Not a screen of this app; try the next.
                    }
                }
            }
            // Null means no parent: Up is not handled and isReachable answers false.
            return null;
        }
    }
}
