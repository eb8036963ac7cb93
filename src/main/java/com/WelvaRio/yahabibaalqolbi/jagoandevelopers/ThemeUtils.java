/*
 * Turns theme attributes into concrete colours and resource ids. resolveColor is the shared path:
 * getControlColor builds on it, and getInactiveColor takes that colour and scales its alpha by the
 * theme's disabledAlpha. getThemedContext wraps a context in another theme, so the same lookups
 * then read that theme.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a context's theme.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * The colour the theme gives the attribute (a colour state list gives its default colour), or
     * 0 when the theme gives none.
     */
    public static int resolveColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // Passing true makes resolveAttribute follow references, so an attribute that points to
        // another attribute or resource ends at its final value.
        if (!context.getTheme().resolveAttribute(attr, value, true))
        {
            return 0;
        }
        // Colour literals carry the colour itself in data. Any other type is treated as a
        // reference to a colour resource.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
        {
            return value.data;
        }
        // A reference such as a colour selector is loaded as a state list and its default colour
        // is used. A zero resourceId means there is nothing to load.
        return value.resourceId != 0 ? context.getColorStateList(value.resourceId).getDefaultColor() : 0;
    }

    /**
     * The resource (such as a style) the theme names for the attribute, or 0.
     */
    public static int getResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The colour a themed context draws its text and icons in (its primary text colour).
     */
    public static int getControlColor(Context themedContext)
    {
        return resolveColor(themedContext, android.R.attr.textColorPrimary);
    }

    /**
     * The control colour faded by the theme's disabled alpha; the control colour itself when the
     * theme has none.
     */
    public static int getInactiveColor(Context themedContext, int controlColor)
    {
        TypedValue value = new TypedValue();
        // If the theme lacks disabledAlpha, or gives it as something other than a float, the
        // colour is returned unchanged.
        if (!themedContext.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
                || value.type != TypedValue.TYPE_FLOAT)
        {
            return controlColor;
        }
        // Example: opaque 0xFF212121 with disabledAlpha 0.5 gives round(255 × 0.5) = 128, so the
        // result is 0x80212121. Only the top byte changes and the RGB bits stay.
        int alpha = Math.round(Color.alpha(controlColor) * value.getFloat());
        return (alpha << 24) | (controlColor & 0x00FFFFFF);
    }
}
