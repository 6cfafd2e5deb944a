/*
 * Binds an OCI content descriptor and splits its digest at the first colon into an algorithm and a
 * hex part, which name the blob's path.
 */
package org.lorlerix.agent.dependency.resolver.docker.model.OCI;

import org.apache.commons.lang.StringUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

/**
 * An OCI content descriptor; its blob lies at blobs/&lt;algorithm&gt;/&lt;hex&gt; of the layout.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class OCIContentDescriptor {

    private String mediaType;
    private String digest;
    @JsonProperty("platform")
    private OCIPlatform platform = new OCIPlatform();

    public String getShaAlgorithm() {
        return StringUtils.substringBefore(digest, ":");
    }

    public String getSha() {
        return StringUtils.substringAfter(digest, ":");
    }

    /**
     * For the digest "sha256:abc", the algorithm sha256 and the sha abc give blobs/sha256/abc. A
     * digest without a colon gives the whole digest as the algorithm and an empty sha.
     */
    String blobPath() {
        return "blobs/" + getShaAlgorithm() + "/" + getSha();
    }
}
