package lorlerix.analysis.vulnerabilities.JavaScript;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A package's name and version.
 */
@Getter
@EqualsAndHashCode
public class PackageIdentifier {

    private final String name;
    private final String version;

    public PackageIdentifier(String name, String version) {
        this.name = name;
        this.version = version;
    }

    @Override
    public String toString() {
        return name + "@" + version;
    }
}
