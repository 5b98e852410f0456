package fenverio.matchstars.Uteis;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small in-memory cache. An entry lives timeToLive seconds after it was last put or read; a
 * daemon thread removes expired entries every timerInterval seconds. When maxItems entries are
 * held, putting a new key drops the least recently used one.
 */
public class SimpleCache<K, V> {

    private final long timeToLiveMillis;
    private final int maxItems;
    private final LinkedHashMap<K, CacheEntry<V>> map;

    private static class CacheEntry<V> {
        long lastAccessed = System.currentTimeMillis();
        final V value;

        CacheEntry(V value) {
            this.value = value;
        }
    }

    /**
     * @param timeToLive    seconds an unused entry is kept
     * @param timerInterval seconds between sweeps of expired entries; 0 or less starts no sweeper
     * @param maxItems      most entries held at once
     */
    public SimpleCache(long timeToLive, final long timerInterval, int maxItems) {
        this.timeToLiveMillis = timeToLive * 1000;
        this.maxItems = maxItems;
        // Access order, so the first entry is always the least recently used.
        this.map = new LinkedHashMap<>(16, 0.75f, true);

        if (timeToLive > 0 && timerInterval > 0) {
            Thread sweeper = new Thread(() -> {
                while (true) {
                    try {
                        Thread.sleep(timerInterval * 1000);
                    } catch (InterruptedException ex) {
                        return;
                    }
                    cleanup();
                }
            }, "SimpleCache-sweeper");
            sweeper.setDaemon(true);
            sweeper.start();
        }
    }

    public void put(K key, V value) {
        synchronized (map) {
            if (!map.containsKey(key) && map.size() >= maxItems) {
                Iterator<K> eldest = map.keySet().iterator();
                if (eldest.hasNext()) {
                    eldest.next();
                    eldest.remove();
                }
            }
            map.put(key, new CacheEntry<>(value));
        }
    }

    /**
     * The cached value, or null when the key is absent or has expired.
     */
    public V get(K key) {
        synchronized (map) {
            CacheEntry<V> entry = map.get(key);
            if (entry == null)
                return null;
            long now = System.currentTimeMillis();
            if (isExpired(entry, now)) {
                map.remove(key);
                return null;
            }
            entry.lastAccessed = now;
            return entry.value;
        }
    }

    private boolean isExpired(CacheEntry<V> entry, long now) {
        return timeToLiveMillis > 0 && now - entry.lastAccessed > timeToLiveMillis;
    }

    /**
     * Removes every expired entry.
     */
    private void cleanup() {
        long now = System.currentTimeMillis();
        synchronized (map) {
            Iterator<Map.Entry<K, CacheEntry<V>>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                if (isExpired(it.next().getValue(), now))
                    it.remove();
            }
        }
    }
}
