package tasks;

import app.images.FileUtils;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.Locale;

/**
 * Given (received file, Thumbnail dir, InQ dir, ImageMap dir): names the file by its hash. A hash
 * with an ImageMap entry is a full image and replaces the placeholder InQ/<hash>.jpg; any other is
 * a thumbnail and goes to Thumbnail/<hash>.jpg. Then broadcasts NEWIMAGE.
 */
public class FileSaveTask extends AsyncTask<String, Void, Void> {
    private final Context context;

    public FileSaveTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(String... paths) {
        File received = new File(paths[0]);
        String hash = FileUtils.hashFile(received.getAbsolutePath());
        if (hash == null) {
            Log.i("NearbyPhotos", "FileSaveTask could not read " + received);
            return null;
        }

        String name = String.format(Locale.US, "%s.jpg", hash);
        boolean fullImage = new File(paths[3], hash).exists();
        File destination = fullImage ? new File(paths[2], name) : new File(paths[1], name);

        destination.getParentFile().mkdirs();
        destination.delete();
        if (!received.renameTo(destination)) {
            Log.i("NearbyPhotos", "FileSaveTask could not move " + received + " to " + destination);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        Intent intent = new Intent("com.galmelin.nearbyphotos.NEWIMAGE");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
