/*
 * Provides file helpers for the image queue: SHA-512 content hashes rendered as uppercase hex,
 * whole-file text reads and writes, and a step that moves a captured image and its thumbnail into
 * files named by their hashes. swapImages ties these together: it hashes both temp files, renames
 * them into the OutQ and Thumbnail folders, then writes an ImageMap entry that links the upload
 * hash to the thumbnail hash.
 */
package app.images;

import android.content.Context;

import app.util.FileNames;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.Locale;

public abstract class FileUtils {
    private static final char[] hexChars = "0123456789ABCDEF".toCharArray();

    /**
     * Turns each byte into two digits, high nibble first; the & 255 keeps negative bytes from
     * producing negative indices, so byte -1 becomes 255, which gives "FF".
     */
    private static String toHex(byte[] buf) {
        char[] hc = new char[buf.length * 2];

        for(int i = 0; i < buf.length; ++i) {
            int value = buf[i] & 255;
            hc[i * 2] = hexChars[value >>> 4];
            hc[i * 2 + 1] = hexChars[value & 15];
        }

        return new String(hc);
    }


	/**
	 * Passes only the file's name, not its directory, to FileNames.keyFor.
	 */
	public static String fileKey(File f) {
		return FileNames.keyFor(f.getName());
	}
	
	
	public static String fileKeyForPath(String path) {
		return fileKey(new File(path));
	}
	
    /**
     * Returns 128 hex characters from SHA-512's 64-byte digest, or null if the file cannot be
     * read.
     */
    public static String hashFile(String path) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            byte[] buf = new byte[65536];
            try (InputStream is = new FileInputStream(path)) {

                int n;
                // n starts at 0 so the first pass skips update, and reading stops when read
                // returns -1 at end of stream.
                for(n = 0; n != -1; n = is.read(buf)) {
                    if (n > 0) {
                        md.update(buf, 0, n);
                    }
                }
            }

            return toHex(md.digest());
        } catch (Exception e) {
            return null;
        }
    }


	/**
	 * readLine strips line terminators and nothing adds them back, so the lines are joined with no
	 * separator. On an IOException it prints the error and returns null.
	 */
	static public String readFileText(File file) {
		
        try {
        	FileInputStream fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }

            fis.close();
            return sb.toString();
            
        } catch (IOException e) {
            e.printStackTrace();
        }
		
		
		return null;
	}


    public static void swapImages(Context context, File temp, File tempThumb) {
        File outq = new File(StorageDirs.getPicturesDir(context), StorageDirs.getOutQueueFolder());
        File thumb = new File(StorageDirs.getPicturesDir(context), StorageDirs.getThumbnailFolder());
        File map = new File(StorageDirs.getPicturesDir(context), StorageDirs.getImageMapFolder());
        
		String tempThumbPath = tempThumb.getAbsolutePath();
		String tempPath = temp.getAbsolutePath();
		
		
		String hashThumb = FileUtils.hashFile(tempThumbPath);
		String hashUpload = FileUtils.hashFile(tempPath);		
		
        File finalThumb = new File(thumb, String.format(Locale.US, "%s.jpg", hashThumb));
        File finalUpload = new File(outq, String.format(Locale.US, "%s.jpg", hashUpload));

        // Deletes any existing file with the same hash before the rename.
        if (finalUpload.exists()) {
          finalUpload.delete();
        }
        
        temp.renameTo(finalUpload);

        
        if (finalThumb.exists()) {
            finalThumb.delete();
        }
        
        tempThumb.renameTo(finalThumb);

		// Names the map file by the upload hash and stores the thumbnail hash in it, writing it
		// only when that hash was computed.
		File mapFile = new File(map, hashUpload);
		if (hashThumb != null) {
			writeText(mapFile, hashThumb);		
		}
    }
    
    
    /**
     * Overwrites f with s encoded in the platform default charset; any IOException is printed and
     * swallowed.
     */
    public static void writeText(File f, String s) {
        FileOutputStream outputStream;
        try {
          outputStream = new FileOutputStream(f);
          outputStream.write(s.getBytes());
          outputStream.close();  
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
}
