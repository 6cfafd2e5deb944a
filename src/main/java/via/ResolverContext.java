package via;

import java.io.File;

/**
 * The project an invocation resolver works for.
 */
public class ResolverContext {

    private final File projectDir;

    /**
     * Keeps the given folder as is, without checking or normalizing it.
     */
    public ResolverContext(File projectDir) {
        this.projectDir = projectDir;
    }
}
