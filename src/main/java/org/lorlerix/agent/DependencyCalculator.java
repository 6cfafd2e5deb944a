package org.lorlerix.agent;

import java.io.File;
import java.io.IOException;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public class DependencyCalculator {

    private DependencyCalculator() {
    }

    /**
     * @return the lowercase hex SHA-1 of the file's bytes
     */
    @SuppressWarnings("deprecation")
    public static String calculateSHA1(File file) throws IOException {
        // Reads the whole file through the hash. Hashing.sha1 is deprecated in Guava, hence the
        // suppression.
        return Files.asByteSource(file).hash(Hashing.sha1()).toString();
    }
}
