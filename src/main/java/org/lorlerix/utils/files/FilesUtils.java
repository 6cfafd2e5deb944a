package org.lorlerix.utils.files;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.lorlerix.utils.logger.LoggerFactory;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class FilesUtils {

    private static final Logger logger = LoggerFactory.getLogger(FilesUtils.class);
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private FilesUtils() {
    }

    /**
     * Reads a JSON file into the given class; null when the file is missing or does not parse.
     */
    public static <T> T mapFileToClass(File file, Class<T> type) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            return JSON_MAPPER.readValue(file, type);
        } catch (IOException e) {
            logger.debug("Failed to parse {}: {}", file, e.getMessage());
            return null;
        }
    }
}
