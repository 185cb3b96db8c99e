package app.graphics;

import android.graphics.Bitmap;

/**
 * Receives the bitmap that BitmapUtil.fillBitmap hands over.
 */
public interface BitmapTarget {
    boolean needsAlpha();

    void setBitmap(Bitmap bitmap);
}
