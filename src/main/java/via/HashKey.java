package via;

import lombok.EqualsAndHashCode;

/**
 * A SHA-1 as a set key; a null hash is allowed.
 */
@EqualsAndHashCode
public final class HashKey {

    /**
     * Compared case-sensitively, so upper-case and lower-case forms of one SHA-1 are different
     * keys.
     */
    public final String hash;

    public HashKey(String hash) {
        this.hash = hash;
    }
}
