/*
 * Holds two caches keyed by ValueType: a small HashMap and a BoundedCache that is given the
 * maximum size.
 */
package app.serialization.core;

import java.io.Serializable;
import java.util.HashMap;

import app.serialization.api.ValueDeserializer;
import app.serialization.api.ValueType;
import app.serialization.util.BoundedCache;

public final class TypeDeserializerCache implements Serializable
{
    
    protected final HashMap<ValueType, ValueDeserializer<Object>> simpleCache;

    protected final BoundedCache<ValueType, ValueDeserializer<Object>> lruCache;

    public TypeDeserializerCache() {
        this(2000);
    }

    public TypeDeserializerCache(int maxSize) {
        this.simpleCache = new HashMap(8);
        // initial size is a quarter of the maximum, capped at 64
        int initialSize = Math.min(64, maxSize >> 2);
        // Worked values: the default 2000 >> 2 = 500, capped to 64; maxSize 100 gives 25; any
        // maxSize below 4 gives 0.
        this.lruCache = new BoundedCache(initialSize, maxSize);
    }
}
