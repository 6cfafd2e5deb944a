package via;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Optional;

import org.json.JSONObject;

import lorlerix.analysis.vulnerabilities.JavaScript.PackageIdentifier;
import lorlerix.analysis.vulnerabilities.JavaScript.PackageJson;

/**
 * Package folders: their package.json and the main file Node would load.
 */
public final class MainFileUtils {

    private static final String PACKAGE_JSON = "package.json";

    private MainFileUtils() {
    }

    /**
     * @return the first existing of main, main.js and main/index.js ("main" from package.json,
     * index.js without one), or null
     */
    public static File findMainFile(File dir) {
        // package.json is read only when it is a file, and malformed JSON throws JSONException
        // here. Without package.json, the default main is used.
        String main = new File(dir, PACKAGE_JSON).isFile() ? readPackageJson(dir).getMain() : PackageJson.DEFAULT_MAIN;
        // Tries the exact name, then with .js, then the folder's index.js, e.g. main "lib/a" tries
        // lib/a, then lib/a.js, then lib/a/index.js.
        for (File candidate : new File[]{new File(dir, main), new File(dir, main + ".js"), new File(new File(dir, main), "index.js")}) {
            // Folders fail isFile, so a main that names a folder falls through to its index.js.
            if (candidate.isFile()) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * @return the main file of a folder, else the path as a file
     */
    public static File existingFile(String path) {
        File file = new File(path);
        // A folder with no main file gives null. Any other path is returned as a file without
        // checking that it exists.
        return file.isDirectory() ? findMainFile(file) : file;
    }

    /**
     * @throws org.json.JSONException when the package.json is not valid JSON
     */
    public static PackageJson readPackageJson(File packageDir) {
        try {
            // The file is always decoded as UTF-8.
            byte[] bytes = Files.readAllBytes(new File(packageDir, PACKAGE_JSON).toPath());
            return new PackageJson(new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @param path a package folder or its package.json
     * @return its name@version; empty where there is no package.json
     */
    public static Optional<PackageIdentifier> findPackageIdentifier(String path) {
        File file = new File(path);
        // A path whose last name is package.json stands for that file, and its parent is the
        // package folder. A bare "package.json" has no parent, so the result is empty.
        File dir = file.getName().equals(PACKAGE_JSON) ? file.getParentFile() : file;
        if (dir == null || !new File(dir, PACKAGE_JSON).isFile()) {
            return Optional.empty();
        }
        PackageJson packageJson = readPackageJson(dir);
        return Optional.of(new PackageIdentifier(packageJson.getName(), packageJson.getVersion()));
    }
}
