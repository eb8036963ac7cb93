// Stand-in for the support library's ActionBar, handing on to the framework android.app.ActionBar.
package android.support.v7.app;

public class ActionBar
{
    final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar)
    {
        this.bar = bar;
    }

    public void show()
    {
        bar.show();
    }

    public void setDisplayShowTitleEnabled(boolean showTitle)
    {
        bar.setDisplayShowTitleEnabled(showTitle);
    }

    /** Shows the Up arrow, which reports android.R.id.home. */
    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp)
    {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setHomeButtonEnabled(boolean enabled)
    {
        bar.setHomeButtonEnabled(enabled);
    }

    /** Shows the app icon or logo. */
    public void setDisplayShowHomeEnabled(boolean showHome)
    {
        bar.setDisplayShowHomeEnabled(showHome);
    }

    public void setTitle(int titleResId)
    {
        bar.setTitle(titleResId);
    }
}
