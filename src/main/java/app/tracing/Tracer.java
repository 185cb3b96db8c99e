package app.tracing;

import androidx.annotation.NonNull;

/**
 * Lightweight tracing facade.
 */
public final class Tracer {
    private Tracer() {}

    // Singleton instance and shared backend.
    public static final Tracer instance = new Tracer();
    public static final TraceBackend backend = new NoOpBackend();

    private static volatile TraceSink sink;

    /**
     * Minimal seam for tracing implementations.
     */
    public interface TraceSink {
        void beginSection(@NonNull String name);

        void endSection();

        boolean isEnabled();
    }

    /**
     * Start a named trace section.
     *
     * <p>This method is a no-op when the active sink is disabled.
     */
    public static void beginSection(@NonNull String name) {

        // Every static entry point goes through the singleton, so all of them share one sink.
        instance.getSink().beginSection(name);
    }

    /**
     * End the most recent trace section.
     *
     * <p>This method is a no-op when the active sink is disabled.
     */
    public static void endSection() {

        instance.getSink().endSection();
    }

    /** Return whether the active sink is currently emitting trace events. */
    public static boolean isEnabled() {

        return instance.getSink().isEnabled();
    }

    /**
     * Reads the field once into a local so the null test and the return see the same reference. A
     * sink stored here is kept for the rest of the process.
     */
    private TraceSink getSink() {
        // Lazily initialize the process-wide sink.
        TraceSink existing = sink;
        if (existing != null) return existing;

        synchronized(Tracer.class) {
            if (sink != null) return sink;
            existing = sink = new AndroidTraceSink();
        }

        return existing;
    }

    private static final class NoOpBackend implements TraceBackend {}

    public interface TraceBackend {}
}
