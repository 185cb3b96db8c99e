// Stand-in for Nearby Connections, used by this app under Robolectric (tests only).
package nearby;

import java.io.FileNotFoundException;
import java.util.concurrent.atomic.AtomicLong;

public final class Payload {
    /**
     * Ids here count up from 1 in each process, unlike the library, which gives each payload a
     * random id.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    private final long id;
    private final int type;
    private final byte[] bytes;
    private final File file;

    private Payload(long id, int type, byte[] bytes, File file) {
        this.id = id;
        this.type = type;
        this.bytes = bytes;
        this.file = file;
    }

    public static Payload fromBytes(byte[] bytes) {
        return new Payload(NEXT_ID.getAndIncrement(), Type.BYTES, bytes, null);
    }

    public static Payload fromFile(java.io.File file) throws FileNotFoundException {
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException("No such file: " + file);
        }
        return new Payload(NEXT_ID.getAndIncrement(), Type.FILE, null, new File(file));
    }

    // The receiver's copy of a payload keeps the sender's id.
    static Payload received(long id, byte[] bytes) {
        return new Payload(id, Type.BYTES, bytes, null);
    }

    static Payload received(long id, java.io.File file) {
        return new Payload(id, Type.FILE, null, new File(file));
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public byte[] asBytes() {
        return bytes;
    }

    public File asFile() {
        return file;
    }

    /**
     * Only BYTES and FILE exist here, while the library also defines STREAM as 3.
     */
    public static class Type {
        public static final int BYTES = 1;
        public static final int FILE = 2;
    }

    public static class File {
        private final java.io.File javaFile;

        private File(java.io.File javaFile) {
            this.javaFile = javaFile;
        }

        public java.io.File asJavaFile() {
            return javaFile;
        }
    }
}
