/*
 * Reads three dimension resources, in pixels, into final fields for a scale-style transition.
 * ViewTransitionConfig's constructor runs first and loads the shared durations and interpolator.
 */
package transition;

import android.content.res.Resources;
import android.view.View;

import design.R;

public class ScaleTransitionConfig extends ViewTransitionConfig
{
    private final float offsetStart;
    private final float offsetEnd;
    private final float offsetMax;

    public ScaleTransitionConfig ( View view )
    {
        super ( view );
        Resources resources = view.getResources ();
        offsetStart = resources.getDimension ( R.dimen.design_fab_fall_default );
        offsetEnd = resources.getDimension ( R.dimen.design_fab_fall );
        offsetMax = resources.getDimension ( R.dimen.design_fab_translation_z_max );
    }
}
