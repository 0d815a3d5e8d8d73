package com.google.android.gms.common.data;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for Play Services' AbstractDataBuffer: loaded items whose data window stays open until
 * release() (which may be called more than once). openBuffers() is the run's own count of the
 * windows still open.
 */
public abstract class AbstractDataBuffer<T> {
    private static final AtomicInteger open = new AtomicInteger();

    private final List<T> items;
    private boolean released;

    protected AbstractDataBuffer(List<T> items) {
        this.items = items;
        open.incrementAndGet();
    }

    public int getCount() {
        return items.size();
    }

    public T get(int position) {
        return items.get(position);
    }

    public synchronized void release() {
        if (!released) {
            released = true;
            open.decrementAndGet();
        }
    }

    public static int openBuffers() {
        return open.get();
    }
}
