/*
 * Supplies the base grid's layout and an adapter over the in-queue folder inside the app's
 * pictures directory, with status shown.
 */
package app.ui;

import adapters.PhotoGridAdapter;

import app.images.StorageDirs;

import com.galmelin.nearbyphotos.R;

import android.view.View;

import java.io.File;

public class PhotoGridFragment extends BasePhotoFragment {
    @Override
    public int getLayoutId() { return R.layout.fragment_pictures; }

    @Override
    public void setupAdapter() {
        // The folder is resolved on each view creation, from the attached context.
        adapter = new PhotoGridAdapter(context, new File(StorageDirs.getPicturesDir(context), StorageDirs.getInQueueFolder()), shouldShowStatus());
        grid.setAdapter(adapter);
    }

    @Override
    public void afterViewCreated(View view) {}
}
