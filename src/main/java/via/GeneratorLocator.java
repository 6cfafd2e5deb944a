/*
 * Finds where the running classes were loaded from and copies each file whose relative name passes
 * the filter into the target folder, keeping its subfolders. Run from a classes folder, it walks
 * that tree; run from a jar, it reads the jar's entries. The target is then registered with
 * PathEnvironment, which keeps using it as long as the parser script is present there.
 */
package via;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Copies the AST generator (the node script) out of the program's jar, or its classes folder,
 * into a folder, and points {@link PathEnvironment} at it.
 */
public class GeneratorLocator {

    public GeneratorLocator() {
    }

    /**
     * One generator ships, so language, version and workDir select nothing.
     *
     * @return the folder
     */
    public Path locate(String targetDir, String language, String version, String workDir, Predicate<String> nameFilter) throws IOException {
        Path target = Paths.get(targetDir);
        File location;
        try {
            // The code source location is a file URL; going through a URI decodes escaped
            // characters such as spaces in the path.
            location = new File(GeneratorLocator.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
        if (location.isDirectory()) {
            Path classes = location.toPath();
            try (Stream<Path> files = Files.walk(classes)) {
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    // Names are made relative and use "/" so one filter works alike for folder
                    // files and jar entries, whose names already use "/".
                    String name = classes.relativize(file).toString().replace('\\', '/');
                    if (nameFilter.test(name)) {
                        copy(Files.newInputStream(file), target.resolve(name));
                    }
                }
            }
        } else {
            // Directory entries are skipped because copy creates each file's parent folders
            // itself.
            try (JarFile jar = new JarFile(location)) {
                for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                    JarEntry entry = entries.nextElement();
                    if (!entry.isDirectory() && nameFilter.test(entry.getName())) {
                        copy(jar.getInputStream(entry), target.resolve(entry.getName()));
                    }
                }
            }
        }
        PathEnvironment.INSTANCE.setRootPath(target);
        return target;
    }

    /**
     * Closes the given stream in every case, including when the copy fails.
     */
    private static void copy(InputStream in, Path target) throws IOException {
        try (InputStream source = in) {
            // Creating the parents first lets nested names land under the target; REPLACE_EXISTING
            // overwrites files left by an earlier run.
            Files.createDirectories(target.getParent());
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
