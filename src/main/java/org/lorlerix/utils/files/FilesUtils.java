package org.lorlerix.utils.files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

import org.slf4j.Logger;
import org.lorlerix.utils.logger.LoggerFactory;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.toml.TomlMapper;

public class FilesUtils {

    private static final Logger logger = LoggerFactory.getLogger(FilesUtils.class);
    /**
     * Unknown fields are ignored, so extra keys in a file do not make it unparsable.
     */
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static final ObjectMapper TOML_MAPPER = new TomlMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private FilesUtils() {
    }

    /**
     * Reads a JSON file into the given class; null when the file is missing or does not parse.
     */
    public static <T> T mapFileToClass(File file, Class<T> type) {
        return map(JSON_MAPPER, file, type);
    }

    /**
     * Reads a TOML file into the given class; null when the file is missing or does not parse.
     */
    public static <T> T mapTomlToClass(File file, Class<T> type) {
        return map(TOML_MAPPER, file, type);
    }

    private static <T> T map(ObjectMapper mapper, File file, Class<T> type) {
        // A null file, a missing one or a folder gives null without any read.
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            return mapper.readValue(file, type);
        } catch (IOException e) {
            logger.debug("Failed to parse {}: {}", file, e.getMessage());
            return null;
        }
    }

    /**
     * @return the file's UTF-8 lines; empty when it is missing or unreadable
     */
    public static List<String> readFileAsList(String path) {
        // Bytes that are not valid UTF-8 raise MalformedInputException, an IOException, so such
        // files also read as empty.
        try {
            return Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.debug("Failed to read {}: {}", path, e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Creates &lt;java.io.tmpdir&gt;/&lt;folderName&gt;/&lt;UUID&gt;, removed when the JVM exits if asked.
     *
     * @return the folder's absolute path
     */
    public static String createTmpFolder(boolean deleteOnExit, String folderName) {
        // A UUID per call keeps the folders of repeated or concurrent calls apart under the shared
        // folderName.
        File folder = new File(new File(System.getProperty("java.io.tmpdir"), folderName), UUID.randomUUID().toString());
        // A failure is only logged and the path is still returned, so writing into it fails later.
        if (!folder.mkdirs()) {
            logger.debug("Failed to create {}", folder);
        }
        if (deleteOnExit) {
            // One hook per call. It removes this UUID folder and its contents, not folderName, and
            // runs only on a normal JVM shutdown.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(folder)));
        }
        return folder.getAbsolutePath();
    }
}
