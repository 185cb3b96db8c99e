package app.util;

/**
 * A file's key is its name without the extension, so "<hash>.jpg" gives the hash that ImageMap,
 * the OutQ mappings and the buckets use.
 */
public abstract class FileNames {
    public static String keyFor(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }
}
