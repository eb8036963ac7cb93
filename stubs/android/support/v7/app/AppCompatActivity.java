// Stand-in for the support library's AppCompatActivity, on the framework android.app.Activity.
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity
{
    private ActionBar supportActionBar;

    public void setSupportActionBar(Toolbar toolbar)
    {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar()
    {
        android.app.ActionBar bar = getActionBar();
        if (bar == null)
        {
            return null;
        }
        if (supportActionBar == null || supportActionBar.bar != bar)
        {
            supportActionBar = new ActionBar(bar);
        }
        return supportActionBar;
    }

    /** The framework's fragments stand in for the support library's. */
    public FragmentManager getSupportFragmentManager()
    {
        return getFragmentManager();
    }

    /** What the screen keeps across a configuration change; the framework asks through onRetainNonConfigurationInstance. */
    public Object onRetainCustomNonConfigurationInstance()
    {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance()
    {
        return onRetainCustomNonConfigurationInstance();
    }
}
