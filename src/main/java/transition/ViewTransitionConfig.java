/*
 * Reads the timing shared by view transitions from the view's theme once, at construction: an
 * interpolator and three integer durations. Each is looked up through ResourceHelper by a theme
 * attribute and passed a default. The view and the durations are protected so subclasses can reach
 * them.
 */
package transition;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.View;

import androidx.core.view.animation.PathInterpolatorCompat;

import design.R;

public abstract class ViewTransitionConfig
{
    protected final View view;

    protected final int defaultDuration;
    protected final int shortDuration;
    protected final int minDuration;

    private final TimeInterpolator interpolator;

    public ViewTransitionConfig ( View view )
    {
        this.view = view;
        Context context = view.getContext ();
        // The default is a cubic Bezier with control points (0,0) and (0,1), which starts fast and
        // eases into its end.
        this.interpolator = ResourceHelper.getInterpolator (
            context, R.attr.transitionInterpolator,
            PathInterpolatorCompat.create ( 0.0f, 0.0f, 0.0f, 1.0f )
        );
        this.defaultDuration = ResourceHelper.getInteger ( context, R.attr.transitionDurationDefault, 300 );
        this.shortDuration = ResourceHelper.getInteger ( context, R.attr.transitionDurationShort, 150 );
        this.minDuration = ResourceHelper.getInteger ( context, R.attr.transitionDurationMin, 100 );
    }

}
