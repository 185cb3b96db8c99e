/*
 * Feeds a grid with the .jpg files of one folder in sorted order, pairing each with a thumbnail
 * path found through a small text file in the ImageMap folder. reload fills files and thumbPaths
 * together, so index i names the same photo in both, and getView, getFullPath and getThumbPath
 * depend on that pairing. getView loads the thumbnail through Fresco and, when status is on,
 * labels it from the payload manager's count for that thumbnail path. updateEntry only drops
 * cached images; it does not list the folder again.
 */
package adapters;

import app.images.FileUtils;
import app.images.StatusStyler;
import app.images.StorageDirs;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.galmelin.nearbyphotos.Managers.PayloadManager;
import com.galmelin.nearbyphotos.R;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * The .jpg files of one folder, each shown by its thumbnail (Thumbnail/<its ImageMap entry>.jpg)
 * and, with showStatus, the photo's count of sources.
 */
public class PhotoGridAdapter extends BaseAdapter {
    private final Context context;
    private final File folder;
    private final boolean showStatus;
    private final PayloadManager payloadManager;
    /**
     * Parallel to thumbPaths and rebuilt only by reload; an index past either list throws.
     */
    private final ArrayList<File> files = new ArrayList<>();
    private final ArrayList<String> thumbPaths = new ArrayList<>();

    public PhotoGridAdapter(Context context, File folder, boolean showStatus) {
        this.context = context;
        this.folder = folder;
        this.showStatus = showStatus;
        this.payloadManager = new PayloadManager(context);
        // Runs last, after context and folder are set, since reload reads both.
        reload();
    }

    /** Lists the folder again, with each file's thumbnail path read from its ImageMap entry. */
    public void reload() {
        files.clear();
        thumbPaths.clear();
        // Locale.US keeps the lower-casing independent of the device language, so both a.jpg and
        // A.JPG pass.
        File[] listed = folder.listFiles((dir, name) -> name.toLowerCase(Locale.US).endsWith(".jpg"));
        // listFiles gives null for a missing or unreadable folder; the grid then stays empty.
        if (listed != null) {
            // Sorting by path gives the same order on every reload, so positions stay stable.
            Arrays.sort(listed);
            files.addAll(Arrays.asList(listed));
        }
        File pictures = StorageDirs.getPicturesDir(context);
        File imageMap = new File(pictures, StorageDirs.getImageMapFolder());
        File thumbnails = new File(pictures, StorageDirs.getThumbnailFolder());
        for (File file : files) {
            // fileKey drops only the last extension, so AB.jpg reads ImageMap/AB; if that file
            // holds CD, the thumbnail is Thumbnail/CD.jpg.
            String thumbKey = FileUtils.readFileText(new File(imageMap, FileUtils.fileKey(file)));
            thumbPaths.add(new File(thumbnails, String.format(Locale.US, "%s.jpg", thumbKey)).getAbsolutePath());
        }
    }

    /**
     * Evicts the entry's images from Fresco's caches, so the grid and the detail show the files
     * as they are now.
     */
    public void updateEntry(String full, String thumb) {
        // These URIs are built exactly as getView builds its thumbnail URI, so the cache keys
        // match.
        Fresco.getImagePipeline().evictFromCache(Uri.fromFile(new File(full)));
        Fresco.getImagePipeline().evictFromCache(Uri.fromFile(new File(thumb)));
    }

    public String getFullPath(int i) {
        return files.get(i).getAbsolutePath();
    }

    public String getThumbPath(int i) {
        return thumbPaths.get(i);
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int i) {
        return files.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.grid_item, parent, false);
        }

        String thumbPath = getThumbPath(i);
        SimpleDraweeView image = view.findViewById(R.id.gridImage);
        // Set on every call because a recycled view still shows the previous item's image.
        image.setImageURI(Uri.fromFile(new File(thumbPath)));

        TextView statusText = view.findViewById(R.id.gridStatusText);
        if (showStatus) {
            // A missing or zero-length full file has length 0 and gets a source-count label such
            // as 1 Source; a non-empty one gets Full image posted.
            StatusStyler.applyStyle(context, statusText, payloadManager.getDigestBucketCount(thumbPath), files.get(i).length() > 0);
            statusText.setVisibility(View.VISIBLE);
        } else {
            statusText.setVisibility(View.GONE);
        }
        return view;
    }
}
