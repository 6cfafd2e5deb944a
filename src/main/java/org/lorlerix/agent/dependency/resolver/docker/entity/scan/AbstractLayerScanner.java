/*
 * Scans an image archive layer by layer. scan extracts the archive into a fresh temporary folder,
 * passes that folder to the subclass's scanLayers, and deletes it afterwards whether or not
 * scanning succeeds. A subclass parses its own manifest format, calls identifyFirstLayerToScan to
 * pick the first layer whose dependencies are resolved, and then calls
 * getDependencyInfosFromLayers to run the per-layer loop. Every extracted layer adds its system
 * packages to a DockerImageSystemPackagesManager, but only layers from the chosen index onwards
 * are scanned for dependencies and for whiteout markers of deleted files. The settings read once
 * in the constructor decide how that first layer is chosen.
 */
package org.lorlerix.agent.dependency.resolver.docker.entity.scan;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.docker.entity.AbstractEntity;
import org.lorlerix.agent.dependency.resolver.docker.model.DockerImageMetadata;
import org.lorlerix.agent.utils.docker.DockerEntityExtraction;
import org.lorlerix.agent.utils.docker.DockerExcludeBaseImageUtils;
import org.lorlerix.agent.utils.docker.DockerImageSystemPackagesManager;
import org.lorlerix.agent.utils.docker.DockerUtils;
import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.files.FilesScanner;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.files.TempFolders;
import org.lorlerix.utils.logger.LoggerFactory;
import org.lorlerix.utils.net.WssProxy;

/**
 * Common operations to all layers scanners
 *
 */
public abstract class AbstractLayerScanner implements IEntityScanner {
    private static final Logger logger = LoggerFactory.getLogger(AbstractLayerScanner.class);
    protected final FSAConfigurationManager config;

    protected final boolean enableDockerLayersView;
    protected final boolean excludeBaseImage;
    protected final String excludeLayersLabel;
    protected final String dockerfilePath;
    protected final WssProxy wssProxy;
    /**
     * Ant-style glob that matches, at any depth, files whose name starts with ".wh.". Layer tars
     * use these whiteout entries to record files that the layer removed.
     */
    private final String[] WHITEOUT_PATTERNS = {"**/.wh.*"};

    public AbstractLayerScanner(FSAConfigurationManager config) {
        this.config = config;
        Map<String, Object> props = config.getPropertiesMap();
        // These casts unbox values taken straight from the properties map. Both "docker.layers"
        // and "docker.excludeBaseImage" must therefore be present as Booleans, or the constructor
        // throws a NullPointerException.
        this.enableDockerLayersView = (boolean)props.get("docker.layers");
        this.excludeBaseImage = (boolean)props.get("docker.excludeBaseImage");
        this.excludeLayersLabel = (String)props.get("docker.excludeLayersByLabel");
        this.dockerfilePath = (String)props.get("docker.dockerfilePath");
        this.wssProxy = (WssProxy) props.get("proxyConfig");
    }

    /**
     * Implemented once per archive format. It receives the extraction folder as a string and
     * returns the dependencies found, or an empty list when the image cannot be read.
     */
    protected abstract List<DependencyInfo> scanLayers(AbstractEntity entity, String entityDir);

    @Override
    public List<DependencyInfo> scan(AbstractEntity entity, File entityFile) {
        logger.debug("AbstractLayerScanner - scan - START - {} - {}", entity.getId(), entityFile);
        // Extract the tar file
        File extractionDir = new File(FilesUtils.createTmpFolder(false, TempFolders.UNIQUE_DOCKER_TEMP_FOLDER));
        // If extraction fails, the temporary folder is removed at once and an empty list is
        // returned, so scanLayers is never called.
        if (!DockerEntityExtraction.extractTarFile(entityFile, extractionDir)) {
            FileUtils.deleteQuietly(extractionDir);
            logger.debug("AbstractLayerScanner - scan - END - failed to extract tar file {}",entityFile.getPath());
            return Collections.emptyList();
        }
        // scan layers
        List<DependencyInfo> deps;
        try {
            deps = scanLayers(entity, extractionDir.toString());
        } finally {
            // Deleted only after scanLayers ends, because the subclass reads the manifest and
            // layer tars from this folder.
            FileUtils.deleteQuietly(extractionDir);
        }
        logger.debug("AbstractLayerScanner - scan - END - {} dependencies found in {}", deps.size(), entityFile.getPath());
        return deps;
    }

    /**
     * @return the index of the first layer to be scanned, inclusive. If -1 , nothing to scan - finish the scan.
     */
    protected int identifyFirstLayerToScan(AbstractEntity entity, DockerImageMetadata metadata, int layersLength) {
        logger.debug("AbstractLayerScanner - identifyBaseImage - START - {}",entity.getId());
        // The default of 0 means every layer is scanned. When both settings are set, the label
        // takes precedence, and the Dockerfile-based base-image exclusion is used only when no
        // label is configured.
        int layerIndex = 0;
        if (StringUtils.isNotBlank(excludeLayersLabel)){
            layerIndex = identifyFirstLayerByLabel(entity, metadata);
        }
        else if (excludeBaseImage){
            layerIndex = identifyBaseImageByDockerfile(entity, metadata, layersLength);
        }
        logger.debug("AbstractLayerScanner - identifyBaseImage - END - {}", layerIndex);
        return layerIndex;
    }

    /**
     * Derives the first layer index by counting the Dockerfile instructions that follow the base
     * image and mapping them to non-empty layers. It returns -1, which skips the whole image, when
     * the Dockerfile cannot be obtained or has no such instructions.
     */
    private int identifyBaseImageByDockerfile(AbstractEntity entity, DockerImageMetadata metadata, int layersLength) {
        logger.debug("AbstractLayerScanner - identifyBaseImageByDockerfile - START - {}",entity.getId());
        logger.info("Scanning docker image '{}' - '{}' with excluding base image", entity.getImageName(), entity.getId());
        File dockerfile = DockerExcludeBaseImageUtils.getDockerFile(dockerfilePath, wssProxy);
        if(dockerfile == null) {
            logger.debug("AbstractLayerScanner - identifyBaseImageByDockerfile - END - dockerfileFile null");
            return -1;
        }
        int  instructionsCount = DockerExcludeBaseImageUtils.countInstructionsExcludingBaseImage(dockerfile);
        if(instructionsCount == 0) {
            logger.error("No instructions were found in the given dockerfile '{}'", dockerfilePath);
            logger.debug("AbstractLayerScanner - identifyBaseImageByDockerfile - END - no instructions in dockerfile");
            return -1;
        }

        int nonEmptyLayersCount = DockerExcludeBaseImageUtils.getNonEmptyLayersCount(entity,metadata,instructionsCount);
        if(nonEmptyLayersCount == 0) {
            logger.warn("Docker image '{}' - '{}' will not be scanned since there are no non-empty layers recognized",
                        entity.getImageName(), entity.getId());
        }
        // Example: an image with 10 layers, of which 3 are non-empty layers from the Dockerfile's
        // own instructions, gives 10 - 3 = 7, so layers 7, 8 and 9 are dependency-scanned. If the
        // count is 0, the result equals layersLength, so no layer reaches the dependency scan
        // although system packages are still collected.
        int result = layersLength - nonEmptyLayersCount;
        logger.debug("AbstractLayerScanner - identifyBaseImageByDockerfile - END - {}" , result);
        return result;
    }

    private int identifyFirstLayerByLabel(AbstractEntity entity, DockerImageMetadata metadata) {
        logger.debug("AbstractLayerScanner - identifyFirstLayerByLabel - START - {}", entity.getId());
        logger.info("Scanning docker image '{}' - '{}' with excluding layers by label", entity.getImageName(), entity.getId());
        int layerIndex = DockerExcludeBaseImageUtils.getLayerIndexAfterExclude(metadata, excludeLayersLabel);
        // An index of 0 is treated as the label not being found, so the whole image is scanned
        // rather than skipped.
        if(layerIndex == 0) {
            logger.warn("{} was specified, but the label \"{}\" was not found in the docker image history. " +
                        "All layers of the image '{}' - '{}' will be scanned", "docker.excludeLayersByLabel", excludeLayersLabel, entity.getImageName(), entity.getId());
        }
        logger.debug("AbstractLayerScanner - identifyFirstLayerByLabel - END - {}",layerIndex);
        return layerIndex;
    }

    protected List<DependencyInfo> getDependencyInfosFromLayers(AbstractEntity entity, String entityDir, List<String> layersInManifest, HashMap<String, String> layerFileTypeMap, int firstLayerToScan) {
        logger.debug("AbstractLayerScanner - getDependencyInfosFromLayers - START - {} {}", entityDir, layersInManifest.size());
        // Scan layers and receive the layers' dependencies include aggregated system packages (layer by layer)
        DockerImageSystemPackagesManager manager = new DockerImageSystemPackagesManager(this.enableDockerLayersView);
        scanLayersInManifest(entity, entityDir, layersInManifest, layerFileTypeMap, firstLayerToScan, manager);
        // Statistics are aggregated only after the loop, once every layer has added its resolver
        // results to the entity.
        DockerUtils.aggregateStatistics(entity);
        // Calculate system packages types and counts, and aggregate the system packages if needed
        List<DependencyInfo> deps = manager.getSystemPackages(firstLayerToScan);
        DockerUtils.calculateSystemPackagesStatistics(deps,entity);
        logger.debug("AbstractLayerScanner - getDependencyInfosFromLayers - END");
        return deps;
    }

    /**
     * this method scan all the layers (directories) in the extracted docker image.
     * Scan the system packages of each layer and the dependencies and deleted files of the layers
     * starting from <code>firstLayerToScan</code>; the results are collected in <code>manager</code>.
     */
    protected void scanLayersInManifest(AbstractEntity entity, String entityDir, List<String> layerPaths, HashMap<String, String> layerFileType,
                                              int firstLayerToScan, DockerImageSystemPackagesManager manager) {
        logger.info("AbstractLayerScanner - scanLayersInManifest - START");
        // Layers are processed in manifest order. The index i is both the layer position given to
        // the manager and the value compared with firstLayerToScan.
        for (int i = 0; i < layerPaths.size(); i++) {
            // Extract layer tars
            File layerFile = new File(entityDir, layerPaths.get(i));
            // Each layer is extracted beside its tar into a one-based folder, so index 0 goes to
            // layer_1 and index 4 goes to layer_5.
            File layerExtractionDir = new File(layerFile.getParentFile(), "layer_"+(i+1));
            // The map may have no entry for a path, for example an unrecognised suffix in
            // DockerImageScanner, in which case null is passed as the compression type.
            String layerCompressionType = layerFileType.get(layerPaths.get(i));
            // A layer that fails to extract is skipped entirely: its system packages, its resolver
            // results and, for layer 0, the distribution initialisation are all left out.
            if(!(DockerEntityExtraction.extractLayer(layerFile,layerExtractionDir, layerCompressionType))){
                logger.info("Did not extract file {}", layerFile.getName());
                logger.debug("AbstractLayerScanner - scanLayersInManifest - failed to extract file {}",layerFile.getName());
                continue;
            }
            // for the base image - initial distribution details for aggregation purpose
            if (i == 0) {
                manager.initDistribution(layerExtractionDir);
            }
            // System packages are scanned for every extracted layer, including layers below
            // firstLayerToScan.
            manager.scanDockerEntitySystemPackages(entity, layerExtractionDir, i);

            // Layers below firstLayerToScan keep scanDeps as null, and that null is still passed
            // to the manager for the layer's index.
            List<DependencyInfo> scanDeps = null;
            if (i >= firstLayerToScan) {
                scanDeps = DockerUtils.resolveDockerEntityDependencies(config, layerExtractionDir, entity.getStatistics());
                // scan for deleted files
                List<Path> deletedFiles = scanForDeletedFiles(layerExtractionDir, i);
                manager.addDeletedFilesInLayer(i, deletedFiles);
            }
            manager.addLayerResolversScanResults(scanDeps, i);
        }
        logger.info("AbstractLayerScanner - scanLayersInManifest - END");
    }

    /**
     * scan layer in search for deleted files
     * @param location from which to search
     * @param layer the number of the layer
     * @return list of deleted files in layer
     */
    private List<Path> scanForDeletedFiles(File location, int layer) {
        List<Path> deletedFiles = new LinkedList<>();
        // An empty exclude list is used. A null or empty result from FilesScanner yields an empty
        // list without logging.
        String[] matchedFiles = new FilesScanner().getDirectoryContent(location.getPath(),WHITEOUT_PATTERNS, new String[]{}, !OsUtils.isWindows(), false, false);
        if(matchedFiles == null || matchedFiles.length == 0) {
            return deletedFiles;
        }

        logger.debug("AbstractLayerScanner - scanForDeletedFiles - {} deleted files in layer {}", matchedFiles.length, layer);
        return listOfDeletedFilesFrom(matchedFiles);
    }

    /**
     * @param matchedFilesInLayer list of all matched file paths in the scanned layer
     * @return list of all deleted files comprehended from the files in the scanned layer
     */
    private List<Path> listOfDeletedFilesFrom(String[] matchedFilesInLayer) {
        List<Path> deletedFilesPaths = new ArrayList<>();
        String pathWithoutWH;

        for (String matchedFile: matchedFilesInLayer) {
            // Removes every ".wh." occurrence in the path, not only the prefix. For example,
            // "usr/lib/.wh.libfoo.so" becomes "usr/lib/libfoo.so".
            pathWithoutWH = matchedFile.replace(".wh.","");
            deletedFilesPaths.add(Paths.get(pathWithoutWH));
        }
        return deletedFilesPaths;
    }
}
