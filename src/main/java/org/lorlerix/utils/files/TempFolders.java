package org.lorlerix.utils.files;

/**
 * Names of the agent's folders under java.io.tmpdir.
 */
public final class TempFolders {

    /**
     * Parent of the UUID folders from createTmpFolder. The shutdown hooks delete those folders,
     * never this one.
     */
    public static final String UNIQUE_DOCKER_TEMP_FOLDER = "security-agent-docker";

    private TempFolders() {
    }
}
