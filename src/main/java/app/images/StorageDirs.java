/*
 * Names the app's picture storage: fixed folder names that callers resolve under getPicturesDir,
 * the app-specific external Pictures directory.
 */
package app.images;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public abstract class StorageDirs {
	/**
	 * Context.getExternalFilesDir returns null when external storage is unavailable.
	 */
	public static File getPicturesDir(Context context) {
		return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES); 
	}
	
	public static String getInQueueFolder() {
		return "InQ";
	}
	
	public static String getOutQueueFolder() {
		return "OutQ";
	}

	public static String getTempQueueFolder() {
		return "TempQ";
	}


	public static String getThumbnailFolder() {
		return "Thumbnail";
	}
	
	public static String getImageMapFolder() {
		return "ImageMap";
	}
	
}
