/*
 * Reads a Docker-format image that AbstractLayerScanner.scan has already extracted. It parses the
 * manifest for the ordered layer tar paths, parses the image metadata, asks the base class for the
 * first layer to scan, and maps each layer path to a compression type by its suffix. All of this
 * is then passed to getDependencyInfosFromLayers. A missing manifest, an empty layer list or a
 * negative first-layer index each end the scan with an empty list.
 */
package org.lorlerix.agent.dependency.resolver.docker.entity.scan;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.springframework.util.CollectionUtils;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.docker.entity.AbstractEntity;
import org.lorlerix.agent.dependency.resolver.docker.model.DockerImageManifest;
import org.lorlerix.agent.dependency.resolver.docker.model.DockerImageMetadata;
import org.lorlerix.agent.utils.docker.DockerUtils;
import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Docker Image layers Scanner
 *
 */

public class DockerImageScanner extends AbstractLayerScanner {

    private static final Logger logger = LoggerFactory.getLogger(DockerImageScanner.class);

    public DockerImageScanner(FSAConfigurationManager config) {
        super(config);
    }

    @Override
    protected List<DependencyInfo> scanLayers(AbstractEntity entity, String entityDir) {

        logger.debug("DockerImageScanner - scanLayers - START - Scanning image '{}'",StringUtils.isNotBlank(entity.getId())? entity.getId() : entity.getImageName());

        // Parse manifest file
        DockerImageManifest manifest = DockerUtils.parseImageManifest(entityDir);
        if (manifest == null) {
            logger.warn("failed to parse manifest file in {}", entityDir);
            logger.debug("DockerImageScanner - scanLayers - END - manifest file parse failed");
            return Collections.emptyList();
        }

        // Extract all layer names to list
        logger.debug("get image layers file names from image manifest file in '{}'", entityDir);
        List<String> layersInManifest = manifest.getLayerPaths();
        if(CollectionUtils.isEmpty(layersInManifest)) {
            logger.error("layers were not found in manifest.json file in '{}'",entityDir);
            return Collections.emptyList();
        }

        //get all config JSONs
        DockerImageMetadata metadata = DockerUtils.parseDockerImageMetadata(entityDir,manifest);
        if (metadata == null) {
            logger.error("failed to parse docker image metadata");
            logger.debug("DockerImageScanner - scanLayers - END - failed to parse docker image metadata");
        }

        // The layer count lets the Dockerfile-based exclusion compute the first index counting
        // back from the end of the layer list.
        int firstLayerToScan = identifyFirstLayerToScan(entity, metadata, layersInManifest.size());

        // nothing to scan - finish the scan.
        if (firstLayerToScan < 0){
            return Collections.emptyList();
        }
        // Suffix detection is used here because the Docker manifest gives only layer paths.
        HashMap<String, String> layerFileTypeMap = mapOfLayersFileTypes(layersInManifest);

        List<DependencyInfo> deps = getDependencyInfosFromLayers(entity, entityDir, layersInManifest, layerFileTypeMap, firstLayerToScan);
        logger.debug("DockerImageScanner - scanLayers - END - Found {} system packages", deps.size());
        return deps;
    }

    /**
     * Picks the extraction type from the path suffix, checking the gzip suffixes first. For
     * example, "abc/layer.tar" maps to ".tar" and "x.tgz" maps to ".tar.gz". A path with any other
     * suffix gets no entry, so its lookup in scanLayersInManifest returns null.
     */
    private HashMap<String, String> mapOfLayersFileTypes(List<String> layerPaths){
        HashMap<String, String> map = new HashMap<String, String>();
        for(String layerPath : layerPaths){
            if(layerPath.endsWith(".gzip") || layerPath.endsWith(".tgz") || layerPath.endsWith(".tar.gz")){
                map.put(layerPath, ".tar.gz");
            }
            else if (layerPath.endsWith(".tar")){
                        map.put(layerPath, ".tar");
            }
            else if (layerPath.endsWith(".tar.bz2")){
                        map.put(layerPath, ".tar.bz2");
            }
            else if (layerPath.endsWith(".xz")){
                        map.put(layerPath, ".xz");
            }
        }
        return map;
    }
}
