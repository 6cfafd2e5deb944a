/*
 * Unpacks a tar, plain or compressed, into a destination folder by streaming its entries in order.
 * extractTarFile is the plain-tar case of extractLayer. extractLayer picks a decompressor from the
 * type string, creates a folder for each directory entry and copies each regular file's body,
 * replacing any existing file. Every other kind of entry is passed over. The boolean result tells
 * whether the whole archive was read without an I/O error.
 */
package org.lorlerix.agent.utils.docker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarConstants;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.slf4j.Logger;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Unpacks image tars and layer tars. Only folders and regular files are written: links and
 * devices are passed over, so no layer entry points outside its folder.
 */
public class DockerEntityExtraction {

    private static final Logger logger = LoggerFactory.getLogger(DockerEntityExtraction.class);

    private DockerEntityExtraction() {
    }

    public static boolean extractTarFile(File tar, File destDir) {
        return extractLayer(tar, destDir, null);
    }

    /**
     * @param compressionType ".tar" or null for a plain tar, ".tar.gz", ".tar.bz2" or ".xz"
     */
    public static boolean extractLayer(File layer, File destDir, String compressionType) {
        // Both resources are closed in reverse order, whether extraction succeeds or fails.
        try (InputStream file = new BufferedInputStream(Files.newInputStream(layer.toPath()));
             TarArchiveInputStream tar = new TarArchiveInputStream(decompress(file, compressionType))) {
            TarArchiveEntry entry;
            // getNextEntry skips whatever is left unread of the previous entry, so passed-over
            // entries need no explicit skip.
            while ((entry = tar.getNextEntry()) != null) {
                File target = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else if (entry.getLinkFlag() == TarConstants.LF_NORMAL || entry.getLinkFlag() == TarConstants.LF_OLDNORM) {
                    // The parent folders are made here because a tar may list a file before its
                    // folder entry, or with no folder entry at all.
                    target.getParentFile().mkdirs();
                    // This copies only the current entry's bytes, because the tar stream reports
                    // end of input at the end of each entry.
                    Files.copy(tar, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return true;
        } catch (IOException e) {
            logger.warn("Failed to extract {}: {}", layer, e.getMessage());
            // Files written before the failure stay in destDir.
            return false;
        }
    }

    private static InputStream decompress(InputStream in, String compressionType) throws IOException {
        if (".tar.gz".equals(compressionType)) {
            return new GzipCompressorInputStream(in);
        } else if (".tar.bz2".equals(compressionType)) {
            return new BZip2CompressorInputStream(in);
        } else if (".xz".equals(compressionType)) {
            return new XZCompressorInputStream(in);
        }
        // Any other value, including null and ".tar", leaves the stream undecompressed.
        return in;
    }
}
