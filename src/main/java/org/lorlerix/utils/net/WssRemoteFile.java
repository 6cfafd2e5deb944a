/*
 * Downloads one URL into the agent's Docker temp folder. It goes through an HTTP proxy when the
 * settings define one and reports every failure as a logged error with a null result.
 */
package org.lorlerix.utils.net;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.files.TempFolders;
import org.lorlerix.utils.logger.LoggerFactory;

public class WssRemoteFile {

    private static final Logger logger = LoggerFactory.getLogger(WssRemoteFile.class);

    private WssRemoteFile() {
    }

    /**
     * Downloads the URL, through the proxy when one is given, into a temporary file of the given
     * name; null on any failure or error reply.
     */
    public static File getRemoteFile(String url, String fileName, WssProxy proxy) {
        try {
            URLConnection connection = proxy == null ? new URL(url).openConnection()
                    : new URL(url).openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getHost(), proxy.getPort())));
            // Only HTTP connections are checked; getResponseCode sends the request. Any code from
            // 400 up gives null before a file is created.
            if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() >= 400) {
                logger.error("Failed to download '{}': HTTP {}", url, ((HttpURLConnection) connection).getResponseCode());
                return null;
            }
            // The target file goes in the folder FilesUtils.createTmpFolder returns for the Docker
            // temp folder name.
            File file = new File(FilesUtils.createTmpFolder(true, TempFolders.UNIQUE_DOCKER_TEMP_FOLDER), fileName);
            try (InputStream in = connection.getInputStream()) {
                // Files.copy without options throws FileAlreadyExistsException when a file of that
                // name is already there, which lands in the catch below.
                Files.copy(in, file.toPath());
            }
            return file;
        } catch (IOException e) {
            logger.error("Failed to download '{}': {}", url, e.getMessage());
            return null;
        }
    }
}
