/*
 * Caches each environment's feature list for five minutes, loading it through a caller-supplied
 * function on a miss or expiry. Reads go to a concurrent map without locking. Loads follow a
 * check, lock, check-again sequence, so concurrent callers for an expired entry trigger a single
 * load.
 */
package com.torneno.connectedenvironments.service;

import com.torneno.connectedenvironments.EnvironmentException;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ConnectedEnvironmentFeatureCache {
    private static final long TIME_TO_LIVE = 5 * 60 * 1000; //5 minutes
    private ConcurrentMap<Long, FeatureEntry> cache;

    public ConnectedEnvironmentFeatureCache() {
        this.cache = new ConcurrentHashMap<>();
    }

    public List<String> get(Long environmentId, FeatureSupplier supplier) throws EnvironmentException {
        FeatureEntry featureEntry = cache.get(environmentId);
        if (featureEntry == null || featureEntry.isExpired()) {
            synchronized (this) {
                featureEntry = cache.get(environmentId);
                // The entry is rechecked under the lock because another thread may have reloaded
                // it while this one waited. The lock covers the whole cache, so loads for
                // different environments also run one at a time. If the supplier throws, nothing
                // is stored and the old entry stays.
                if (featureEntry == null || featureEntry.isExpired()) {
                    List<String> features = supplier.get();
                    add(environmentId, features);
                    return features;
                }
            }
        }
        return featureEntry.getFeatures();
    }

    private void add(Long environmentId, List<String> value) {
        cache.put(environmentId, new FeatureEntry(value));
    }

    private static class FeatureEntry {
        private final long insertedTime = System.currentTimeMillis();
        private final List<String> features;

        FeatureEntry(List<String> value) {
            this.features = value;
        }

        public List<String> getFeatures() {
            return features;
        }

        private boolean isExpired() {
            // Expiry is strictly after the TTL: an entry inserted at 1,000,000 ms is still fresh
            // at 1,300,000 and expired at 1,300,001.
            return insertedTime + TIME_TO_LIVE < System.currentTimeMillis();
        }
    }

    @FunctionalInterface
    public interface FeatureSupplier {
        List<String> get() throws EnvironmentException;
    }
}
