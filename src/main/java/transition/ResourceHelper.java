/*
 * Resolves a theme attribute in the given context and returns the interpolator or integer it
 * refers to, or the caller's fallback when the theme gives nothing usable.
 */
package transition;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.util.TypedValue;
import android.view.animation.AnimationUtils;

/**
 * Reads transition values from the context's theme, with the caller's fallback when the theme
 * sets none.
 */
public final class ResourceHelper
{
    private ResourceHelper () {}

    public static TimeInterpolator getInterpolator ( Context context, int attr, TimeInterpolator fallback )
    {
        TypedValue value = new TypedValue ();
        // A resourceId of 0 means the value is not a resource reference, so there is nothing to
        // load.
        if ( context.getTheme ().resolveAttribute ( attr, value, true ) && value.resourceId != 0 )
        {
            return AnimationUtils.loadInterpolator ( context, value.resourceId );
        }
        return fallback;
    }

    public static int getInteger ( Context context, int attr, int fallback )
    {
        TypedValue value = new TypedValue ();
        // Only the integer value types, TYPE_FIRST_INT to TYPE_LAST_INT, pass; a dimension or a
        // string falls back.
        if ( context.getTheme ().resolveAttribute ( attr, value, true )
            && value.type >= TypedValue.TYPE_FIRST_INT && value.type <= TypedValue.TYPE_LAST_INT )
        {
            return value.data;
        }
        return fallback;
    }
}
