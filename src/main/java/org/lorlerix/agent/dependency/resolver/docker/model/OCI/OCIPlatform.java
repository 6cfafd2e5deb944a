/*
 * Binds a descriptor's platform os and architecture, ignoring other keys.
 */
package org.lorlerix.agent.dependency.resolver.docker.model.OCI;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class OCIPlatform {

    private String os;
    private String architecture;
}
