package app.tracing;

import androidx.annotation.NonNull;

import android.os.Trace;

/**
 * Trace sections must end on the thread that began them. Both methods check isEnabled() first, so
 * pairs stay matched only while its result holds steady.
 */
public final class AndroidTraceSink implements Tracer.TraceSink {
    /**
     * Emit a section-begin event only when tracing is enabled.
     */
    @Override
    public void beginSection(@NonNull String name) {

        if (!isEnabled()) return;

        Trace.beginSection(name);
    }

    /** Emit a section-end event only when tracing is enabled. */
    @Override
    public void endSection() {

        if (!isEnabled()) return;
        Trace.endSection();
    }

    /**
     * Report whether trace sections should be emitted.
     *
     * <p>Tracing is disabled; this always returns false.</p>
     */
    @Override
    public boolean isEnabled() { return false; }

}
