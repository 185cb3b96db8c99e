package app.ui;

import adapters.PhotoGridAdapter;

import app.images.StorageDirs;

import com.galmelin.nearbyphotos.R;

import java.io.File;

/**
 * Shows the own photos in the out-queue folder, without status label, with the camera button.
 */
public class SecondaryFragment extends BasePhotoFragment {
    @Override
    public int getLayoutId() { return R.layout.fragment_own_photos; }

    @Override
    public boolean shouldShowStatus() { return false; }

    @Override
    public void setupAdapter() {
        adapter = new PhotoGridAdapter(context, new File(StorageDirs.getPicturesDir(context), StorageDirs.getOutQueueFolder()), shouldShowStatus());
        grid.setAdapter(adapter);
    }
}
