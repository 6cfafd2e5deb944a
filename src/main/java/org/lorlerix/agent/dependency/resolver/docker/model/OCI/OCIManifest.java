package org.lorlerix.agent.dependency.resolver.docker.model.OCI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Setter;

/**
 * An OCI image manifest: the config blob and the layer blobs, base first.
 */
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class OCIManifest {

    private OCIContentDescriptor config;
    private List<OCIContentDescriptor> layers = new ArrayList<>();

    public String getConfigPath() {
        // Null when the manifest names no config.
        return config == null ? null : config.blobPath();
    }

    public List<String> getLayerPaths() {
        // Keeps the layers' order, base first.
        return layers.stream().map(OCIContentDescriptor::blobPath).collect(Collectors.toList());
    }

    /**
     * @return each layer path with its extraction type: ".tar.gz" for a gzip media type, ".tar" for
     * a plain tar; other media types get no entry
     */
    public HashMap<String, String> getLayerFileTypeMap() {
        // A HashMap, so the layer order is not kept here.
        HashMap<String, String> result = new HashMap<>();
        for (OCIContentDescriptor layer : layers) {
            // valueOf turns a missing media type into "null", which ends with neither suffix, so
            // that layer gets no entry.
            String mediaType = String.valueOf(layer.getMediaType());
            // A media type ending in tar+gzip gets .tar.gz, one ending in .tar gets .tar, and one
            // ending in tar+zstd matches neither.
            if (mediaType.endsWith("gzip")) {
                result.put(layer.blobPath(), ".tar.gz");
            } else if (mediaType.endsWith("tar")) {
                result.put(layer.blobPath(), ".tar");
            }
        }
        return result;
    }
}
