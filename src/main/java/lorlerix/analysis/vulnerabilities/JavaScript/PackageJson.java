package lorlerix.analysis.vulnerabilities.JavaScript;

import org.json.JSONObject;

/**
 * A package.json's name, version and main file.
 */
public class PackageJson {

    /**
     * The main file Node loads when package.json names none.
     */
    public static final String DEFAULT_MAIN = "index.js";

    private final JSONObject json;

    public PackageJson(JSONObject json) {
        this.json = json;
    }

    public String getName() {
        // Null, not empty, when the field is absent or JSON null.
        return json.optString("name", null);
    }

    public String getVersion() {
        return json.optString("version", null);
    }

    public String getMain() {
        // A main that is absent or JSON null falls back to index.js.
        return json.optString("main", DEFAULT_MAIN);
    }
}
