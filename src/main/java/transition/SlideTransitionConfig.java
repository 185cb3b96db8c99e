/*
 * Reads two dimension resources, in pixels, into offsetStart and offsetEnd. ViewTransitionConfig's
 * constructor has already read the shared timing values by then.
 */
package transition;

import android.content.res.Resources;
import android.view.View;

import design.R;

public class SlideTransitionConfig extends ViewTransitionConfig
{
    private final float offsetStart;
    private final float offsetEnd;

    public SlideTransitionConfig ( View view )
    {
        super ( view );
        Resources resources = view.getResources();
        offsetStart = resources.getDimension ( R.dimen.design_component_offset );
        offsetEnd = resources.getDimension ( R.dimen.design_component_fall );
    }
}
