/*
 * Makes and files a thumbnail for a new photo off the main thread, then broadcasts the new-picture
 * action to this app's own package. onPostExecute follows every return of doInBackground,
 * including the early ones on a decode or write failure, so the broadcast goes out even when
 * nothing was filed.
 */
package app.tasks;

import app.images.FileUtils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Given (photo path, thumbnail path): writes a small JPEG thumbnail of the photo, files both
 * under their hashes with FileUtils.swapImages, then broadcasts NEWPICTURE.
 */
public class T_Photo extends AsyncTask<String, Void, Void> {
    private static final int THUMBNAIL_SIZE = 256;

    private final Context context;

    public T_Photo(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(String... paths) {
        File photo = new File(paths[0]);
        File thumbnail = new File(paths[1]);

        Bitmap bitmap = BitmapFactory.decodeFile(photo.getAbsolutePath());
        if (bitmap == null) {
            Log.i("NearbyPhotos", "T_Photo could not decode " + photo);
            return null;
        }

        // Caps the longer side at 256 and never enlarges: 1024x768 gives scale 0.25 and 256x192,
        // while 100x50 keeps scale 1.
        float scale = Math.min(1.0f, (float) THUMBNAIL_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        // Each side stays at least 1 pixel: 4000x5 scales by 0.064, 5 * 0.064 rounds to 0, so the
        // height becomes 1.
        Bitmap small = Bitmap.createScaledBitmap(bitmap,
                Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);

        try (FileOutputStream out = new FileOutputStream(thumbnail)) {
            small.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // Reached only after the thumbnail stream is closed, so the swap never sees a partly
        // written file.
        FileUtils.swapImages(context, photo, thumbnail);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        Intent intent = new Intent("com.galmelin.nearbyphotos.NEWPICTURE");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
