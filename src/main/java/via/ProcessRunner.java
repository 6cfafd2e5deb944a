/*
 * Starts the command in the given working folder with stderr merged into stdout, logs each output
 * line at debug level, then waits for the exit code.
 */
package via;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Runs a command in a folder, logging its merged output.
 */
public class ProcessRunner {

    private static final Logger logger = LoggerFactory.getLogger(ProcessRunner.class);

    private final String workingDir;
    private final String[] cmd;

    public ProcessRunner(String workingDir, String[] cmd) {
        this.workingDir = workingDir;
        this.cmd = cmd;
    }

    /**
     * @return the exit code
     */
    public int run() throws IOException, InterruptedException {
        // Merging stderr lets a single reader drain all output, so the child can't block on a full
        // error pipe.
        Process process = new ProcessBuilder(cmd).directory(new File(workingDir)).redirectErrorStream(true).start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            // Reading to end of stream before waiting keeps the child from stalling on a full
            // output buffer; the loop ends once the process closes its output.
            while ((line = reader.readLine()) != null) {
                logger.debug(line);
            }
        }
        // Waits with no timeout; an interrupt surfaces as InterruptedException.
        return process.waitFor();
    }
}
