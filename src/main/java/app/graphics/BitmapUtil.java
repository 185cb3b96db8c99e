/*
 * Hands the bitmap held by a loaded resource to a render target, first marking it as having alpha
 * when the target asks for that.
 */
package app.graphics;

import android.graphics.Bitmap;

import app.loading.Resource;

public final class BitmapUtil {
    public static final BitmapUtil instance = new BitmapUtil();

    private BitmapUtil() {
    }

    /**
     * Returns false and does nothing when either argument is null; otherwise returns true.
     */
    public static final boolean fillBitmap(BitmapTarget renderer, Resource resource) {
        if (renderer != null && resource != null) {
            Bitmap bitmap = (Bitmap)resource.get();
            if (renderer.needsAlpha()) {
                bitmap.setHasAlpha(true);
            }

            renderer.setBitmap(bitmap);
            return true;
        } else {
            return false;
        }
    }
}
