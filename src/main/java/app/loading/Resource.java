package app.loading;

/**
 * A loaded resource; BitmapUtil.fillBitmap reads a Bitmap from it.
 */
public interface Resource {
    Object get();
}
