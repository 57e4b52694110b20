// Stand-in for the host platform: a named lock shared by the whole process (the host's lock is cluster-wide).
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock implements AutoCloseable {
    private static final Map<String, DLock> HELD = new HashMap<>();

    private final String key;
    private final boolean reentrant;
    private Thread owner;
    private int count;

    private DLock(String key, boolean reentrant) {
        this.key = key;
        this.reentrant = reentrant;
    }

    public static DLock create(String key) {
        return new DLock(key, false);
    }

    /** The description only tells a reader of the host's lock list what the lock is for. */
    public static DLock create(String key, String description) {
        return new DLock(key, false);
    }

    public static DLock createReentrant(String key) {
        return new DLock(key, true);
    }

    public boolean tryLock() {
        synchronized (HELD) {
            DLock holder = HELD.get(key);
            if (holder == null) {
                HELD.put(key, this);
                owner = Thread.currentThread();
                count = 1;
                return true;
            }
            if (holder.reentrant && reentrant && holder.owner == Thread.currentThread()) {
                holder.count++;
                if (holder != this) {
                    owner = holder.owner;
                }
                return true;
            }
            return false;
        }
    }

    public boolean tryLock(long waitMillis) {
        long end = System.currentTimeMillis() + waitMillis;
        synchronized (HELD) {
            while (!tryLock()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    HELD.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    public void lock() {
        synchronized (HELD) {
            while (!tryLock()) {
                try {
                    HELD.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("interrupted waiting for lock " + key, e);
                }
            }
        }
    }

    public void unlock() {
        synchronized (HELD) {
            DLock holder = HELD.get(key);
            if (holder == null || (holder != this && !(reentrant && holder.owner == Thread.currentThread()))) {
                return;
            }
            if (--holder.count <= 0) {
                HELD.remove(key);
                holder.owner = null;
                HELD.notifyAll();
            }
        }
    }

    @Override
    public void close() {
        unlock();
    }

    /** Frees every lock (used by the stand-in host on reset). */
    public static void releaseAll() {
        synchronized (HELD) {
            HELD.clear();
            HELD.notifyAll();
        }
    }
}
