/*
 * Reads an OCI image layout that AbstractLayerScanner.scan has already extracted. It loads
 * index.json, collects manifest descriptors from that index and from any nested indexes, and
 * parses only the first manifest found. It then follows the same steps as the Docker scanner:
 * metadata, first layer to scan, and per-layer scanning, except that compression types come from
 * the parsed manifest. Blobs are located under blobs/<algorithm>/<digest>, relative to the layout
 * root. For a multi-arch image only one platform is scanned, and a warning names it.
 */
package org.lorlerix.agent.dependency.resolver.docker.entity.scan;

import java.io.File;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.springframework.util.CollectionUtils;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.docker.entity.AbstractEntity;
import org.lorlerix.agent.dependency.resolver.docker.model.DockerImageMetadata;
import org.lorlerix.agent.dependency.resolver.docker.model.OCI.OCIContentDescriptor;
import org.lorlerix.agent.dependency.resolver.docker.model.OCI.OCIImageIndex;
import org.lorlerix.agent.dependency.resolver.docker.model.OCI.OCIManifest;
import org.lorlerix.agent.dependency.resolver.docker.model.OCI.OCIPlatform;
import org.lorlerix.agent.utils.docker.DockerUtils;
import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * OCI Image layers Scanner
 *
 */
public class OCIImageScanner extends AbstractLayerScanner {
    private static final Logger logger = LoggerFactory.getLogger(OCIImageScanner.class);
    /**
     * Descriptors are kept only when their mediaType exactly equals one of these two strings;
     * descriptors of any other type are ignored.
     */
    public static final String MANIFEST_MEDIA_TYPE_V1 = "application/vnd.oci.image.manifest.v1+json";
    public static final String INDEX_MEDIA_TYPE_V1 = "application/vnd.oci.image.index.v1+json";

    public OCIImageScanner(FSAConfigurationManager config) {
        super(config);
    }

    @Override
    protected List<DependencyInfo> scanLayers(AbstractEntity entity, String entityDir) {
        logger.debug("OCIImageScanner - scanLayers - START - Scanning image '{}'",StringUtils.isNotBlank(entity.getId())? entity.getId() : entity.getImageName());

        // Parse manifest file
        Optional<OCIManifest> manifest = fetchOCIManifest(entityDir, entity.getId());
        if (!manifest.isPresent()) {
            logger.error("failed to parse OCI manifest file in {}", entityDir);
            logger.debug("OCIImageScanner - scanLayers - END");
            return Collections.emptyList();
        }

        // Extract all layer names to list
        logger.debug("get image layers file names from OCI image manifest file in '{}'", entityDir);
        List<String> layersInManifest = manifest.get().getLayerPaths();
        if(CollectionUtils.isEmpty(layersInManifest)) {
            logger.error("layers were not found in index.json file in '{}'", entityDir);
            logger.debug("OCIImageScanner - scanLayers - END");
            return Collections.emptyList();
        }

        //get all config JSONs
        DockerImageMetadata metadata = DockerUtils.parseDockerImageMetadata(entityDir,manifest.get());
        if (metadata == null) {
            logger.error("failed to parse docker image metadata");
            logger.debug("OCIImageScanner - scanLayers - END");
        }

        int firstLayerToScan = identifyFirstLayerToScan(entity, metadata, layersInManifest.size());

        // nothing to scan - finish the scan.
        if (firstLayerToScan < 0){
            return Collections.emptyList();
        }

        // Compression types come from the parsed manifest, not from file suffixes as in the Docker
        // scanner.
        HashMap<String, String> layerFileTypeMap = manifest.get().getLayerFileTypeMap();
        List<DependencyInfo> deps = getDependencyInfosFromLayers(entity, entityDir, layersInManifest, layerFileTypeMap, firstLayerToScan);
        logger.debug("OCIImageScanner - scanLayers - END - Found {} system packages", deps.size());
        return deps;
    }

    /**
     * @param entityDir Directory where the docker image archive extracted.
     * @param entityId id of the docker image
     * @return the image manifest. In case of multi-arch image - return only the first manifest found.
     */
    private Optional<OCIManifest> fetchOCIManifest(String entityDir, String entityId) {
        logger.debug("OCIImageScanner - fetchOCIManifest - START - {}", entityDir);
        // index.json at the layout root is the entry point for finding manifests.
        Optional<OCIImageIndex> index = parseOCIIndex(new File(entityDir,"index.json"));
        if (!index.isPresent()) {
            logger.debug("OCIImageScanner - fetchOCIManifest - END - failed to parse index file");
            return Optional.empty();
        }
        // Fetch all manifest descriptors
        List<OCIContentDescriptor> descriptors = fetchManifestDescriptors(entityDir, index.get());
        if (descriptors.size() == 0) {
            logger.debug("OCIImageScanner - fetchOCIManifest - END - no manifest descriptors found");
            return Optional.empty();
        }
        // only first manifest is to be scanned
        OCIContentDescriptor desc = descriptors.get(0);
        OCIManifest manifest = parseOCIManifest(entityDir, desc);
        if (manifest == null) {
            logger.debug("OCIImageScanner - fetchOCIManifest - failed to parse manifest");
            return Optional.empty();
        }
        // The platform is read only from the chosen descriptor, and only when more than one
        // manifest was found.
        if (descriptors.size() > 1) {
            OCIPlatform p = desc.getPlatform();
            logger.warn("{} is a multi-arch image, scanning {} {} only", entityId, p.getOs(),p.getArchitecture());
        }
        logger.debug("OCIImageScanner - fetchOCIManifest - END - success");
        return Optional.of(manifest);
    }

    /**
     * @param rootDir root directory of the OCI database.
     * @param index the index from which the descriptors should be fetched
     * @return fetch manifest descriptors listed from <code>index</code>, including those of nested indexes
     */
    private List<OCIContentDescriptor> fetchManifestDescriptors(String rootDir, OCIImageIndex index) {
        // Collects descriptors depth-first: the index's own manifests come first, then each nested
        // index's results in listing order. A nested index that fails to parse is skipped silently
        // through ifPresent. For example, a top index holding only one nested index that lists
        // amd64 then arm64 yields those two descriptors in that order.
        logger.debug("OCIImageScanner - fetchManifestDescriptor - START - {}", index.getPath());
        List<OCIContentDescriptor> result =
                index.getContentDescriptors().stream()
                        .filter(m-> MANIFEST_MEDIA_TYPE_V1.equals(m.getMediaType()))
                        .collect(Collectors.toList());
        List<OCIContentDescriptor> indexDescriptors =
                index.getContentDescriptors().stream()
                        .filter(m-> INDEX_MEDIA_TYPE_V1.equals(m.getMediaType()))
                        .collect(Collectors.toList());
        for (OCIContentDescriptor desc: indexDescriptors) {
            File indexFile = buildDescriptorFile(rootDir, desc);
            parseOCIIndex(indexFile).ifPresent(nestedIndex->result.addAll(fetchManifestDescriptors(rootDir,nestedIndex)));
        }
        logger.debug("OCIImageScanner - fetchManifestDescriptor - END - {}", result.size());
        return result;
    }

    public Optional<OCIImageIndex> parseOCIIndex(File indexFile) {
        OCIImageIndex index = FilesUtils.mapFileToClass(indexFile,OCIImageIndex.class );
        // Returns empty when the file cannot be mapped. On success it stores the file's absolute
        // path on the index, which fetchManifestDescriptors logs.
        if (index == null) {
            return Optional.empty();
        }
        index.setPath(indexFile.getAbsolutePath());
        return Optional.of(index);
    }

    private OCIManifest parseOCIManifest(String entityDir, OCIContentDescriptor desc) {
        return FilesUtils.mapFileToClass(buildDescriptorFile(entityDir, desc), OCIManifest.class);
    }

    public File buildDescriptorFile(String rootDir, OCIContentDescriptor descriptor) {
        // Example: rootDir "/tmp/x", algorithm "sha256" and digest "ab12" give the file
        // /tmp/x/blobs/sha256/ab12.
        return Paths.get(rootDir, "blobs", descriptor.getShaAlgorithm(),descriptor.getSha()).toFile();
    }
}
