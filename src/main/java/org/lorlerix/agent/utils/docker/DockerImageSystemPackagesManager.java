package org.lorlerix.agent.utils.docker;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.docker.entity.AbstractEntity;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Gathers an image's scan layer by layer (zero-based): the system packages each layer holds
 * (dpkg or apk), the resolvers' findings and the deleted files; then reports the image whole or
 * layer by layer.
 */
public class DockerImageSystemPackagesManager {

    private static final Logger logger = LoggerFactory.getLogger(DockerImageSystemPackagesManager.class);
    private static final String DPKG_STATUS = "var/lib/dpkg/status";
    private static final String APK_INSTALLED = "lib/apk/db/installed";

    private final boolean enableDockerLayersView;
    private String imageName;
    private String database;
    private DependencyType type;
    private Map<String, DependencyInfo> packages = new LinkedHashMap<>();
    private final NavigableMap<Integer, Map<String, DependencyInfo>> layerPackages = new TreeMap<>();
    private final Map<Integer, Path> layerFolders = new HashMap<>();
    private final NavigableMap<Integer, List<Path>> deletedFiles = new TreeMap<>();
    private final NavigableMap<Integer, List<DependencyInfo>> layerFindings = new TreeMap<>();

    public DockerImageSystemPackagesManager(boolean enableDockerLayersView) {
        this.enableDockerLayersView = enableDockerLayersView;
    }

    /**
     * Picks the package database from the base layer's os-release: dpkg for Debian and its
     * derivatives, apk for Alpine.
     */
    public void initDistribution(File layerDir) {
        File osRelease = new File(layerDir, "etc/os-release");
        // Falls back to the second standard location for os-release.
        if (!osRelease.isFile()) {
            osRelease = new File(layerDir, "usr/lib/os-release");
        }
        Map<String, String> values = new HashMap<>();
        for (String line : FilesUtils.readFileAsList(osRelease.getPath())) {
            if (line.contains("=")) {
                // `ID="debian"` and `ID='debian'` both give debian.
                values.put(StringUtils.substringBefore(line, "=").trim(), StringUtils.strip(StringUtils.substringAfter(line, "=").trim(), "\"'"));
            }
        }
        String id = values.get("ID");
        // ID and ID_LIKE are searched as words: ID=ubuntu with ID_LIKE=debian selects dpkg. A
        // missing ID_LIKE adds the word "null", which never matches.
        if (Arrays.asList((id + " " + values.get("ID_LIKE")).split(" ")).contains("debian")) {
            database = DPKG_STATUS;
            type = DependencyType.DEBIAN;
        } else if ("alpine".equals(id)) {
            database = APK_INSTALLED;
            type = DependencyType.ALPINE;
        } else {
            // Database stays null, so no layer's packages are read and every layer's set stays
            // empty.
            logger.info("No system packages are read for distribution '{}'", id);
        }
    }

    /**
     * A layer holding the package database replaces the package set; any other layer keeps the
     * previous layer's set.
     */
    public void scanDockerEntitySystemPackages(AbstractEntity entity, File layerDir, int layerIndex) {
        imageName = entity.getImageName();
        // Kept absolute and normalized so finding paths can later be made relative to the layer
        // root.
        layerFolders.put(layerIndex, layerDir.toPath().toAbsolutePath().normalize());
        if (database != null && new File(layerDir, database).isFile()) {
            // Assigns a new map instead of changing the old one, so the sets stored for earlier
            // layers stay as they were.
            packages = readPackages(new File(layerDir, database));
        }
        // Every scanned layer gets an entry, often the same map as the layer below. Layers must be
        // scanned in ascending order for this to carry over.
        layerPackages.put(layerIndex, packages);
    }

    public void addDeletedFilesInLayer(int layerIndex, List<Path> deleted) {
        // A second call for the same layer replaces the earlier list.
        deletedFiles.put(layerIndex, deleted);
    }

    public void addLayerResolversScanResults(List<DependencyInfo> findings, int layerIndex) {
        // Null findings leave no entry; readers use an empty list instead.
        if (findings != null) {
            layerFindings.put(layerIndex, findings);
        }
    }

    /**
     * Without the layers view: the system packages (only those new or changed since layer
     * first - 1 when first is above 0), then the findings of the layers from first on, less those
     * whose dependency file a later layer deleted. With it: one entry per layer from first on.
     */
    public List<DependencyInfo> getSystemPackages(int first) {
        List<DependencyInfo> result = new ArrayList<>();
        if (enableDockerLayersView) {
            // Includes layer first itself.
            for (Map.Entry<Integer, Map<String, DependencyInfo>> layer : layerPackages.tailMap(first, true).entrySet()) {
                int index = layer.getKey();
                // Compares with the nearest scanned layer below, even one below first.
                Map.Entry<Integer, Map<String, DependencyInfo>> below = layerPackages.lowerEntry(index);
                Map<String, DependencyInfo> previous = below == null ? Collections.emptyMap() : below.getValue();
                // Entries are named from one: layer index 0 becomes "layer_1".
                DependencyInfo entry = new DependencyInfo("layer_" + (index + 1), "layer_" + (index + 1), null);
                layer.getValue().forEach((name, dependency) -> {
                    // A layer that did not hold the database shares the map of the layer below, so
                    // it adds no packages here.
                    if (!dependency.equals(previous.get(name))) {
                        entry.getChildren().add(dependency);
                    }
                });
                // A layer's findings follow its changed packages.
                entry.getChildren().addAll(layerFindings.getOrDefault(index, Collections.emptyList()));
                result.add(entry);
            }
            return result;
        }
        // The last layer's set is the image's final package set.
        Map<String, DependencyInfo> current = layerPackages.isEmpty() ? Collections.emptyMap() : layerPackages.lastEntry().getValue();
        if (first > 0) {
            // Copied so the helper's changes do not reach the stored layer maps.
            Map<String, DependencyInfo> excluded = new LinkedHashMap<>(layerPackages.getOrDefault(first - 1, Collections.emptyMap()));
            // With no layer at or above first, no system packages are reported.
            current = Collections.emptyMap();
            for (Map.Entry<Integer, Map<String, DependencyInfo>> layer : layerPackages.tailMap(first, true).entrySet()) {
                // After the loop, current holds the result for the last layer.
                current = new LinkedHashMap<>(layer.getValue());
                DockerExcludeBaseImageUtils.handleBaseImageSystemPackages(imageName, layer.getKey(), excluded, current);
            }
        }
        result.addAll(current.values());
        for (Map.Entry<Integer, List<DependencyInfo>> layer : layerFindings.tailMap(first, true).entrySet()) {
            for (DependencyInfo finding : layer.getValue()) {
                if (!isDeletedLater(finding, layer.getKey())) {
                    result.add(finding);
                }
            }
        }
        return result;
    }

    private boolean isDeletedLater(DependencyInfo finding, int layerIndex) {
        if (finding.getDependencyFile() == null) {
            return false;
        }
        // Relative to the layer folder of the finding, since deleted paths are compared relative
        // to a layer root.
        Path file = layerFolders.get(layerIndex).relativize(Paths.get(finding.getDependencyFile()).toAbsolutePath().normalize());
        // Only strictly later layers count. Path.startsWith compares whole segments: deleting
        // "app/lib" removes "app/lib/x/package.json" but not "app/library".
        return deletedFiles.tailMap(layerIndex, false).values().stream().flatMap(List::stream).anyMatch(file::startsWith);
    }

    /**
     * Reads dpkg's status or apk's installed database: records separated by blank lines, fields
     * "Key: value" (dpkg) or "K:value" (apk); indented lines continue a field.
     */
    private Map<String, DependencyInfo> readPackages(File databaseFile) {
        Map<String, DependencyInfo> result = new LinkedHashMap<>();
        Map<String, String> record = new HashMap<>();
        // Copied into a new list so the closing sentinel line can be appended.
        List<String> lines = new ArrayList<>(FilesUtils.readFileAsList(databaseFile.getPath()));
        // The trailing blank line flushes the last record.
        lines.add("");
        for (String line : lines) {
            if (StringUtils.isBlank(line)) {
                addPackage(result, record);
                record.clear();
            } else if (!line.startsWith(" ") && line.contains(":")) {
                // The first value of a repeated field wins.
                record.putIfAbsent(StringUtils.substringBefore(line, ":"), StringUtils.substringAfter(line, ":").trim());
            }
        }
        return result;
    }

    private void addPackage(Map<String, DependencyInfo> result, Map<String, String> record) {
        // Type selects the field names; it is set whenever database is, so it matches the file
        // being read.
        boolean dpkg = type == DependencyType.DEBIAN;
        String name = record.get(dpkg ? "Package" : "P");
        String version = record.get(dpkg ? "Version" : "V");
        // dpkg's Status is "want flag state": only the state "installed" is on the image, not "not-installed",
        // "half-installed" or the config files of a removed package ("deinstall ok config-files")
        if (name != null && version != null && (!dpkg || StringUtils.endsWith(record.get("Status"), " installed"))) {
            // Group id and artifact id are both the package name.
            DependencyInfo dependency = new DependencyInfo(name, name, version);
            dependency.setDependencyType(type);
            // A later record with the same name replaces the earlier one.
            result.put(name, dependency);
        }
    }
}
