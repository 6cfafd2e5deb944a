package via;

import lombok.EqualsAndHashCode;

/**
 * A pair of values as a cache key.
 */
@EqualsAndHashCode
public final class CacheKey<A, B> {

    /**
     * Both fields take part in equals and hashCode, and either may be null.
     */
    private final A first;
    private final B second;

    public CacheKey(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
