// Stand-in for the support library's ActionBar (shrunk member names), handing on to the framework android.app.ActionBar.
package android.support.v7.app;

public class ActionBar
{
    final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar)
    {
        this.bar = bar;
    }

    /** Shows the bar. */
    public void a()
    {
        bar.show();
    }

    /** Shows the title. */
    public void b()
    {
        bar.setDisplayShowTitleEnabled(true);
    }

    /** Shows the Up arrow, which reports android.R.id.home. */
    public void a(boolean showHomeAsUp)
    {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** Makes Home clickable. */
    public void b(boolean enabled)
    {
        bar.setHomeButtonEnabled(enabled);
    }

    /** Shows the app icon or logo. */
    public void c(boolean showHome)
    {
        bar.setDisplayShowHomeEnabled(showHome);
    }

    public void a(int titleResId)
    {
        bar.setTitle(titleResId);
    }
}
