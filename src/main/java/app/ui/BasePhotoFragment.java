/*
 * Shows photos in a grid and, when one is tapped, a detail pane with the image, a status line and
 * a button that requests the full image. Subclasses supply the layout id and build the adapter in
 * setupAdapter, and may hook afterViewCreated; onCreateView finds the views and then calls these
 * in that order. While the fragment is resumed, one broadcast receiver refreshes the pane and the
 * grid on app broadcasts, and updates the button text on transfer progress. The click handler sets
 * the selection fields (currentPath, fullPath, imageKey, hasFile), which the receiver, the button
 * handler and the context-menu actions then read.
 */
package app.ui;

import adapters.PhotoGridAdapter;

import app.images.FileUtils;
import app.images.StatusStyler;

import com.galmelin.nearbyphotos.MainActivity;
import com.galmelin.nearbyphotos.Managers.PayloadManager;
import com.galmelin.nearbyphotos.Managers.TransferTracker;
import com.galmelin.nearbyphotos.R;
import com.facebook.drawee.view.SimpleDraweeView;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BasePhotoFragment extends Fragment {
    /**
     * Called last in onCreateView, after the click listener is set; the base version does nothing.
     */
    public void afterViewCreated(View view) {

    }
    ///region Members
    Context context;
    /**
     * Built in onCreateView and queried by imageKey to tell whether a full-image transfer is
     * already under way.
     */
    private TransferTracker transferManager;
    public PayloadManager payloadManager;
    /**
     * Set by an item click and cleared by collapseDetails.
     */
    private boolean detailShown = false;

    GridView grid;
    TextView emptyText;

    private RelativeLayout detailLayout;
    private SimpleDraweeView imageView;
    private TextView statusText;
    /**
     * currentPath is the thumbnail path and fullPath the full-size path of the tapped item; both
     * stay null until the first click, yet the receiver reads currentPath on every broadcast.
     */
    private String currentPath;
    private String fullPath;
    /**
     * Derived from fullPath by FileUtils and used as the key for transfer progress and full-image
     * requests.
     */
    private String imageKey;
    private Button actionButton;

    /**
     * Reset to false on each click and set by resolveImagePath only when the full file exists and
     * is non-empty.
     */
    private boolean hasFile;

    PhotoGridAdapter adapter;

    /**
     * Replaced in every onResume and unregistered in onPause.
     */
    private BroadcastReceiver receiver = null;
    ///endregion

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fills context only when it is unset, so a context already assigned is kept.
        if (context == null)
            context = activity.getApplicationContext();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 100 with RESULT_OK refreshes the grid; every other result is ignored.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Overwrites unconditionally, so the attached context replaces any application context set
        // earlier.
        this.context = context;
    }

    /**
     * onCreateView inflates this id, so subclasses must return a real layout.
     */
    public int getLayoutId() {return -1;}
    public boolean shouldShowStatus() {return true;}
    public boolean isDetailShown() {return detailShown;}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(getLayoutId(), container, false);

        // Both managers are recreated each time the view is created, before setupAdapter runs.
        transferManager = new TransferTracker(context);
        payloadManager = new PayloadManager(context);
        // Instantiate the UI components
        grid = view.findViewById(R.id.imgGridView);
        emptyText = view.findViewById(R.id.emptyText);
        detailLayout = view.findViewById(R.id.detailsLayout);
        imageView = view.findViewById(R.id.detailsImage);
        statusText = view.findViewById(R.id.detailsStatusText);
        actionButton = view.findViewById(R.id.detailsActionButton);
        // A long press on a grid item opens the menu built in onCreateContextMenu and handled in
        // onContextItemSelected.
        registerForContextMenu(grid);

        // setupAdapter must assign adapter here, because updateEmptyState and the click listener
        // dereference it.
        setupAdapter();
        updateEmptyState();

        grid.setOnItemClickListener((gridView, view1, i, l) -> {

            detailShown = true;

            // Over 400 ms the grid's weight goes to 0 and the detail pane's to 1, so the pane
            // takes over the grid's space.
            animateWeight(grid, 1.0f, 0.0f);
            animateWeight(detailLayout, 0.0f, 1.0f);

            currentPath = adapter.getThumbPath(i);
            fullPath = adapter.getFullPath(i);
            imageKey = FileUtils.fileKeyForPath(fullPath);
            // Cleared before showImage so that resolveImagePath recomputes it for the new item;
            // updateActionButton then reads the value it has just set.
            hasFile = false;

            // The digest bucket count for the thumbnail drives both the status style and the
            // button state.
            int totalDigests = payloadManager.getDigestBucketCount(currentPath);
            showImage(totalDigests);
            updateActionButton(totalDigests, hasFile);
        });


        afterViewCreated(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // One receiver object is registered for all five filters, so the single unregisterReceiver
        // call in onPause removes every registration.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Computed for every broadcast, including progress broadcasts, from the currently
                // selected thumbnail path.
                int totalDigests = payloadManager.getDigestBucketCount(currentPath);
                Log.i("NearbyPhotos", String.format(Locale.US, "Got %s", action));
                if (action != null) {
                    if (action.equals("com.galmelin.nearbyphotos.TRANSFER_PROGRESS")) {
                        // A null progress means nothing is recorded for this key, and the button
                        // is left as it is.
                        Float progress = TransferTracker.getProgress(imageKey);
                        if (progress != null)
                            showProgress(totalDigests, progress, hasFile);
                    }
                    else {
                        // Every other action refreshes the detail pane, the button, the adapter
                        // contents and the empty-state view.
                        showImage(totalDigests);
                        updateActionButton(totalDigests, hasFile);
                        adapter.reload();
                        adapter.notifyDataSetChanged();
                        updateEmptyState();
                    }
                }
            }
        };

        IntentFilter filterInqChanged = new IntentFilter("com.galmelin.nearbyphotos.INQCHANGED");
        IntentFilter filterNewPicture = new IntentFilter("com.galmelin.nearbyphotos.NEWPICTURE");
        IntentFilter filterNewImage = new IntentFilter("com.galmelin.nearbyphotos.NEWIMAGE");
        IntentFilter filterConnection = new IntentFilter("com.galmelin.nearbyphotos.CONNECTION");
        IntentFilter filterTransfer = new IntentFilter("com.galmelin.nearbyphotos.TRANSFER_PROGRESS");

        // Android 14 and later require an export flag for receivers registered at runtime;
        // RECEIVER_NOT_EXPORTED admits only this app's own broadcasts. Older versions instead
        // require senders to hold MainActivity.kBROADCASTPERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            context.registerReceiver(receiver, filterInqChanged, Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(receiver, filterNewPicture, Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(receiver, filterNewImage, Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(receiver, filterConnection, Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(receiver, filterTransfer, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            context.registerReceiver(receiver, filterInqChanged, MainActivity.kBROADCASTPERMISSION, null);
            context.registerReceiver(receiver, filterNewPicture, MainActivity.kBROADCASTPERMISSION, null);
            context.registerReceiver(receiver, filterNewImage, MainActivity.kBROADCASTPERMISSION, null);
            context.registerReceiver(receiver, filterConnection, MainActivity.kBROADCASTPERMISSION, null);
            context.registerReceiver(receiver, filterTransfer, MainActivity.kBROADCASTPERMISSION, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, and that case is swallowed here.
            context.unregisterReceiver(receiver);
        }
        catch (IllegalArgumentException ignored) {}
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position comes from the grid item that was long-pressed.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        String thumb = adapter.getThumbPath(info.position);
        String full = adapter.getFullPath(info.position);
        File thumbFile = new File(thumb);
        File fullFile = new File(full);
        // The default save name is "IMG" followed by twelve digits: two each for year, month, day,
        // 24-hour hour, minute and second.
        DateFormat formatter = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
        // The full file's modification time is used when that file exists; otherwise the
        // thumbnail's is used. File.lastModified returns 0 for a missing file.
        long outDateSrc = thumbFile.lastModified();
        if (fullFile.exists())
            outDateSrc = fullFile.lastModified();
        String outputName = String.format(Locale.US, "IMG%s", formatter.format(new Date(outDateSrc)));
        switch (item.getItemId()) {
            // Ids 25 and 50 match the items added in onCreateContextMenu.
            case 25: // Delete
                // Leaves empty files at both paths, then refreshes the adapter entry and the empty
                // state.
                resetFiles(thumbFile, fullFile);
                updateListEntry(thumb, full);
                updateEmptyState();
                break;
            case 50: // Save as
                // Thumbnail then full file are passed here; promptSaveAs swaps them when saving.
                promptSaveAs(thumbFile, fullFile, outputName);
                break;
            default: break;
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle("Image Menu");
        // The item ids are what onContextItemSelected switches on.
        menu.add(0, 50, 0, "Save as...");
        menu.add(0, 25, 0, "Delete");
    }

    /**
     * Deletes, then recreates both paths as zero-length files. An exception stops the remaining
     * steps silently. A zero-length full file counts as absent in resolveImagePath, because that
     * check needs a non-zero length.
     */
    public void resetFiles(File thumbFile, File fullFile)
    {
        try {
            thumbFile.delete();
            fullFile.delete();
            thumbFile.createNewFile();
            fullFile.createNewFile();
        } catch (Exception ignored) {}
    }

    private void saveWithName(String name, File source1, File source2)
    {
        // Targets an app-named folder under the public Pictures directory and creates it if
        // missing.
        File picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                MainActivity.getAppName(context));
        picturesDir.mkdirs();
        File outputFile;
        // ".jpg" is appended unless the name already ends with it in any case: "photo" becomes
        // "photo.jpg", while "A.JPG" is kept.
        if (name.toLowerCase().endsWith(".jpg"))
            outputFile = new File(picturesDir, String.format(Locale.US, "%s", name));
        else
            outputFile = new File(picturesDir, String.format(Locale.US, "%s.jpg", name));


        // An existing target asks before it is overwritten. OK copies and Cancel does nothing. The
        // return is needed because the dialog does not block, and without it the copy would happen
        // at once.
        if (outputFile.exists()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setTitle("Replace File")
                    .setMessage("The image " + outputFile.getAbsolutePath() + " already exists.  Do you want to replace it?")
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        saveFirstAvailable(outputFile, source1, source2);
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> { })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();

            return;
        }

        saveFirstAvailable(outputFile, source1, source2);
    }
    /**
     * Copies only the first source that exists; if neither exists, nothing is written. Errors are
     * swallowed.
     */
    private void saveFirstAvailable(File outputFile, File source1, File source2)
    {
        try {
            if (source1.exists())
                copyFile(source1, outputFile);
            else if (source2.exists())
                copyFile(source2, outputFile);
        }
        catch (Exception ignored) {
        }
    }
    private void copyFile(File src, File dest) throws IOException {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dest)) {
            // Copies in 1 KB chunks until read returns -1 at end of stream. Try-with-resources
            // closes both streams, and FileOutputStream truncates an existing target first.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0)
                out.write(buf, 0, len);
        }
    }

    private void updateListEntry(String thumb, String full)
    {
        // updateEntry takes the full path first, then the thumbnail path.
        adapter.updateEntry(full, thumb);
        adapter.reload();
        adapter.notifyDataSetChanged();
    }
    private void updateEmptyState()
    {
        // Shows the empty text and hides the grid only when the adapter has no items; otherwise
        // the reverse.
        if (adapter.getCount() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            grid.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);
            grid.setVisibility(View.VISIBLE);
        }
    }
    private void promptSaveAs(File source1, File source2, String fileName)
    {
        // The dialog is prefilled with the generated name and cannot be cancelled, so only its two
        // buttons close it.
        View saveAsView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_save_as, null);
        EditText saveAsName = saveAsView.findViewById(R.id.saveAsName);
        saveAsName.setText(fileName);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(saveAsView)
                .setTitle(R.string.title_save_as)
                .setPositiveButton(R.string.button_save, (d, i1) -> {
                    Editable newFilename = saveAsName.getText();
                    // The full image is preferred over the thumbnail
                    saveWithName(newFilename.toString(), source2, source1);
                })
                .setNegativeButton(R.string.button_cancel, (d, i2) -> {
                    // User cancelled the dialog
                })
                .setCancelable(false).create();

        dialog.show();
    }

    /**
     * Starts from the thumbnail path and switches to the full file only when it exists with a
     * non-zero length, hiding the button in that case. The result is null when currentPath is null
     * and there is no full file. The status text is styled from the digest count and hasFile, or
     * hidden when shouldShowStatus is false.
     */
    private String resolveImagePath(int totalDigests) {
        String path = currentPath;
        if (fullPath != null) {
            File file = new File(fullPath);
            if (file.exists() && 0 != file.length()) {
                path = file.getAbsolutePath();
                actionButton.setVisibility(View.INVISIBLE);
            }
            // The non-short-circuit & evaluates both sides but gives the same result as && here:
            // true only for an existing file with a positive length.
            hasFile = file.exists() & file.length() > 0;
        }
        if (shouldShowStatus()) {
            StatusStyler.applyStyle(context, statusText, totalDigests, hasFile);
            statusText.setVisibility(View.VISIBLE);
        } else {
            statusText.setVisibility(View.GONE);
        }
        return path;
    }

    /**
     * Three cases: a full file already present hides the button; no digests hides it but leaves it
     * enabled; otherwise the button is shown, either disabled as in progress or enabled to request
     * the full image.
     */
    private void updateActionButton(int totalDigests, boolean hasFile){
        if (hasFile) {
            actionButton.setVisibility(View.INVISIBLE);
        } else if (totalDigests <= 0) {
            actionButton.setVisibility(View.INVISIBLE);
            actionButton.setEnabled(true);
            actionButton.setClickable(true);
        } else {
            // A transfer already tracked for imageKey shows the disabled in-progress label, so a
            // second request cannot be sent.
            if (transferManager.hasTransfer(imageKey)) {
                actionButton.setText(getString(R.string.btn_in_progress));
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setEnabled(false);
                actionButton.setClickable(false);
            } else {
                actionButton.setText(getString(R.string.btn_get_full_image));
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setEnabled(true);
                actionButton.setClickable(true);
            }
        }
    }

    private void showImage(int totalDigests){
        String thumbPath = resolveImagePath(totalDigests);

        if (thumbPath != null) {
            // Loads whichever path resolveImagePath chose, either the full image or the thumbnail.
            imageView.setImageURI(Uri.fromFile(new File(thumbPath)));
        }
    }

    /**
     * Drives the LinearLayout weight from before to after, linearly over 400 ms. The view's layout
     * params must be LinearLayout.LayoutParams, or the cast fails on each frame.
     */
    private void animateWeight(View v, float before, float after)
    {
        ValueAnimator animator = ValueAnimator.ofFloat(before, after );
        animator.setDuration(400);
        animator.setStartDelay(0);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
            params.weight = value;
            v.requestLayout();
        });
        animator.start();

    }

    /**
     * Reverses the click animation, giving the space back to the grid.
     */
    public void collapseDetails() {
        detailShown = false;

        animateWeight(detailLayout, 1.0f, 0.0f);
        animateWeight(grid, 0.0f, 1.0f);
    }

    /**
     * With progress 42.5 the label reads "In Progress (42.50%)". Unlike updateActionButton, the
     * last two branches change only the text and the enabled state, never visibility.
     */
    private void showProgress(int totalDigests, float progress, boolean hasFile) {
        if (hasFile) {
            actionButton.setVisibility(View.INVISIBLE);
        } else if (totalDigests > 0 && progress > 0f) {
            actionButton.setText(String.format(Locale.US, "In Progress (%.02f%%)", progress));
            actionButton.setEnabled(false);
            actionButton.setClickable(false);
        } else {
            actionButton.setText(getString(R.string.btn_get_full_image));
            actionButton.setEnabled(true);
            actionButton.setClickable(true);
        }
    }

    /**
     * Subclasses must create adapter here and attach it to grid.
     */
    public void setupAdapter(){}

    /**
     * Sends a full-image request keyed by imageKey. The returned endpoint id is reported in a
     * toast, and the tapped view is then disabled to block repeat requests.
     */
    public void getFullImage(View view) {
        String endpointId = payloadManager.sendRequestFullImage(imageKey);
        // A null endpoint means no request went out, so the button stays usable for another try.
        if (endpointId == null) {
            Toast.makeText(context, "No source for image - request not sent", Toast.LENGTH_LONG).show();
            view.setEnabled(true);
            view.setClickable(true);
            return;
        }

        Toast.makeText(context, String.format(Locale.US, "Sent request for full image to %s", endpointId), Toast.LENGTH_LONG).show();
        view.setEnabled(false);
        view.setClickable(false);
    }
}
