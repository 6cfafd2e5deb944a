/*
 * Wraps ProcessBuilder to run one command. Build the arguments with the constructor and addArgs,
 * optionally call setSaveOutput, then call execute and afterwards read getOutputLines.
 */
package org.lorlerix.utils.command;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Runs an external command in a folder. Standard output is kept as UTF-8 lines unless
 * setSaveOutput(false) is called; standard error is discarded.
 */
public class Command {

    private static final Logger logger = LoggerFactory.getLogger(Command.class);
    /**
     * "NUL" on Windows and "/dev/null" elsewhere, so a redirected stream is dropped without
     * needing a reader.
     */
    private static final File NULL_FILE = new File(OsUtils.isWindows() ? "NUL" : "/dev/null");

    private final String workDir;
    private final List<String> command;
    private boolean saveOutput = true;
    /**
     * Lines are never cleared, so a second execute appends to the first run's output.
     */
    private final List<String> outputLines = new ArrayList<>();

    public Command(String workDir, String... command) {
        this.workDir = workDir;
        // Copied into an ArrayList because Arrays.asList is fixed-size and addArgs must append.
        this.command = new ArrayList<>(Arrays.asList(command));
    }

    public void addArgs(String... args) {
        command.addAll(Arrays.asList(args));
    }

    public void setSaveOutput(boolean saveOutput) {
        this.saveOutput = saveOutput;
    }

    /**
     * @return true only when the command ran and exited with code 0
     */
    public boolean execute() {
        logger.debug("Running command '{}' in {}", String.join(" ", command), workDir);
        try {
            ProcessBuilder builder = new ProcessBuilder(command).directory(new File(workDir)).redirectError(NULL_FILE);
            if (!saveOutput) {
                builder.redirectOutput(NULL_FILE);
            }
            Process process = builder.start();
            // Closing stdin makes a command that reads input see end of input instead of waiting.
            process.getOutputStream().close();
            if (saveOutput) {
                // Stdout is read to the end before waitFor, so the child cannot stall on a full
                // pipe.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        outputLines.add(line);
                    }
                }
            }
            int exitCode = process.waitFor();
            logger.debug("Command '{}' exited with {}", command.get(0), exitCode);
            return exitCode == 0;
        } catch (IOException e) {
            logger.debug("Failed to run command '{}': {}", String.join(" ", command), e.getMessage());
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers still see it; the method then returns
            // false.
            Thread.currentThread().interrupt();
        }
        return false;
    }

    public List<String> getOutputLines() {
        return outputLines;
    }
}
