/*
 * Scans an image file for an entity and returns the dependency trees found in it.
 */
package org.lorlerix.agent.dependency.resolver.docker.entity.scan;

import java.io.File;
import java.util.List;

import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.docker.entity.AbstractEntity;

public interface IEntityScanner {

    List<DependencyInfo> scan(AbstractEntity entity, File entityFile);
}
