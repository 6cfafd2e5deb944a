package org.lorlerix.utils.files;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.slf4j.Logger;
import org.lorlerix.utils.logger.LoggerFactory;
import org.springframework.util.AntPathMatcher;

/**
 * Lists the files under a folder that match Ant-style include patterns and no exclude pattern.
 * Paths are returned relative to the folder.
 */
public class FilesScanner {

    private static final Logger logger = LoggerFactory.getLogger(FilesScanner.class);
    private static final AntPathMatcher MATCHER = new AntPathMatcher();

    public String[] getDirectoryContent(String baseDir, String[] includes, String[] excludes, boolean followSymlinks,
                                        boolean globCaseSensitive, boolean scanDirectories) {
        List<String> result = new ArrayList<>();
        Path base = Paths.get(baseDir);
        // A missing path or a plain file gives an empty array, not an error.
        if (!Files.isDirectory(base)) {
            return new String[0];
        }
        try {
            // Integer.MAX_VALUE means no depth limit; symlinks are followed only when requested.
            Files.walkFileTree(base, followSymlinks ? EnumSet.of(FileVisitOption.FOLLOW_LINKS) : Collections.emptySet(), Integer.MAX_VALUE,
                    new SimpleFileVisitor<Path>() {
                        @Override
                        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                            return matchesAny(excludes, relative(base, dir)) ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
                        }

                        @Override
                        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                            String path = relative(base, file);
                            if (attrs.isRegularFile() && matchesAny(includes, path) && !matchesAny(excludes, path)) {
                                // The stored path keeps the platform separator, so on Windows
                                // results contain backslashes even though matching used '/'.
                                result.add(base.relativize(file).toString());
                            }
                            return FileVisitResult.CONTINUE;
                        }

                        @Override
                        public FileVisitResult visitFileFailed(Path file, IOException e) {
                            // symlink loops and unreadable entries are passed over
                            logger.debug("Skipping {}: {}", file, e.getMessage());
                            // Continuing keeps one bad entry from ending the whole walk.
                            return FileVisitResult.CONTINUE;
                        }
                    });
        } catch (IOException e) {
            // Files collected before the failure are still returned.
            logger.debug("Failed to scan {}: {}", baseDir, e.getMessage());
        }
        return result.toArray(new String[0]);
    }

    public String[] getDirectoryContentByFileWalker(String baseDir, String[] includes, String[] excludes, boolean followSymlinks,
                                                    boolean globCaseSensitive, boolean scanDirectories, boolean includeHidden) {
        return getDirectoryContent(baseDir, includes, excludes, followSymlinks, globCaseSensitive, scanDirectories);
    }

    private static String relative(Path base, Path path) {
        // Backslashes become '/' so patterns written with '/' also match on Windows.
        return base.relativize(path).toString().replace('\\', '/');
    }

    /**
     * An empty pattern array matches nothing: empty includes return no files, and empty excludes
     * exclude nothing.
     */
    private static boolean matchesAny(String[] patterns, String path) {
        for (String pattern : patterns) {
            if (MATCHER.match(pattern, path)) {
                return true;
            }
        }
        return false;
    }
}
