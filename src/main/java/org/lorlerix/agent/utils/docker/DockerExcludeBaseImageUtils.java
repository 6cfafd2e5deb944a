/*
 * Helpers that let a Docker image scan leave out what came from the base image. A Dockerfile is
 * found on disk or downloaded from a URL, and its instructions after the last FROM are counted.
 * That count is matched against the newest entries of the image history to count the non-empty
 * layers the image adds. A label-based variant instead walks the history back to the layer whose
 * created-by text contains a key=value label that is also set in the image config.
 * handleBaseImageSystemPackages trims one layer's system packages against a running map of
 * base-image packages and changes both maps in place.
 */
package org.lorlerix.agent.utils.docker;

import java.io.File;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.docker.entity.AbstractEntity;
import org.lorlerix.agent.dependency.resolver.docker.model.DockerImageConfig;
import org.lorlerix.agent.dependency.resolver.docker.model.DockerImageMetadata;
import org.lorlerix.agent.dependency.resolver.docker.model.LayerHistory;
import org.lorlerix.utils.logger.LoggerFactory;
import org.lorlerix.utils.net.WssProxy;
import org.lorlerix.utils.net.WssRemoteFile;

public class DockerExcludeBaseImageUtils {

    private final static Logger logger = LoggerFactory.getLogger(DockerExcludeBaseImageUtils.class);

    private final static String DOCKERFILE_INSTRUCTION_FROM = "FROM ";
    /**
     * Prefixes are checked against trimmed, upper-cased lines, and each match counts as one
     * instruction. The trailing space keeps longer words from matching. Lines starting with '#'
     * match nothing, so comments are not counted.
     */
    private final static String [] DOCKERFILE_INSTRUCTIONS = { "ADD ", "RUN ", "COPY ", "CMD ", "ARG ", "ENV ",
            "EXPOSE ", "LABEL ", "STOPSIGNAL ", "USER ", "VOLUME ", "WORKDIR ", "ONBUILD ", "MAINTAINER ", "ENTRYPOINT ",
            "HEALTHCHECK ", "SHELL " };
    /**
     * Name passed to WssRemoteFile.getRemoteFile when the Dockerfile path is a URL and has to be
     * downloaded.
     */
    private static final String DOCKERFILE_REMOTE = "Dockerfile_remote";


    private DockerExcludeBaseImageUtils(){
        // do nothing
    }

    /**
     * Both maps are keyed by package name and are mutated. Example: excluded {a:1,b:1,c:1} and
     * layer {a:1,b:2,d:1}. c leaves the excluded map because the layer lacks it. a leaves the
     * layer map because it is unchanged. b leaves the excluded map because its version changed.
     * That ends with excluded {a:1} and layer {b:2,d:1}, so later layers stop excluding b.
     */
    public static void handleBaseImageSystemPackages(String imageName, int layerNumber,
                                                     Map<String, DependencyInfo> excludedBaseImagePackages,
                                                     Map<String, DependencyInfo> layerSystemPackagesDependencies) {
        // Drop base image packages that no longer exist in this layer
        int removedBaseImageSystemPackages = 0;
        // Only used to print the layer as 1-based in the debug messages.
        int printedLayerNumber = layerNumber + 1;
        // Iterates over a copy of the keys because the loop removes from
        // excludedBaseImagePackages, and removing through the live key set while iterating would
        // throw ConcurrentModificationException.
        Set<String> excludedDependenciesNames = new HashSet<>(excludedBaseImagePackages.keySet());
        for (String excludedDependencyName : excludedDependenciesNames) {
            if(!layerSystemPackagesDependencies.containsKey(excludedDependencyName)){
                excludedBaseImagePackages.remove(excludedDependencyName);
                ++removedBaseImageSystemPackages;
            }
        }

        // Exclude unchanged base image packages; stop excluding packages whose version changed
        int excludedPackages = 0;
        int updatedPackages = 0;
        // Copied for the same reason: the loop below removes from layerSystemPackagesDependencies
        // while iterating.
        Set<Map.Entry<String, DependencyInfo>> layerDependenciesSet = new HashSet<>(layerSystemPackagesDependencies.entrySet());
        for (Map.Entry<String, DependencyInfo> layerDependencyEntry : layerDependenciesSet) {
            String dependencyName = layerDependencyEntry.getKey();
            DependencyInfo dependencyInfo = layerDependencyEntry.getValue();
            if (excludedBaseImagePackages.containsKey(dependencyName)) {
                // Whether a package is unchanged rests entirely on DependencyInfo.equals.
                if (dependencyInfo.equals(excludedBaseImagePackages.get(dependencyName))) {
                    layerSystemPackagesDependencies.remove(dependencyName);
                    ++excludedPackages;
                } else {
                    excludedBaseImagePackages.remove(dependencyName);
                    ++updatedPackages;
                }
            }
        }
        logger.debug("Image '{}' layer #{} - Handling Base Image System Packages Updates - Base image system packages excluded {} ", imageName, printedLayerNumber, excludedPackages);
        logger.debug("Image '{}' layer #{} - Handling Base Image System Packages Updates - Base image system packages version changed {} ", imageName, printedLayerNumber, updatedPackages);
        logger.debug("Image '{}' layer #{} - Handling Base Image System Packages Updates - Base image system packages deleted {} ", imageName, printedLayerNumber, removedBaseImageSystemPackages);
    }

    /**
     * Returns 0 in three cases: the history is null or empty, it has fewer entries than
     * instructionCount, or anything throws. A caller cannot tell these apart from an image that
     * really adds no non-empty layers. Example: with 10 history entries and instructionCount 3,
     * only the last 3 entries are examined.
     */
    public static int getNonEmptyLayersCount(AbstractEntity entity, DockerImageMetadata metadata, int instructionCount) {
        try {
            logger.debug("Getting number of non-empty layers in docker entity '{}' - '{}' excluding base image", entity.getImageName(), entity.getId());
            List<LayerHistory> imageHistory = metadata.getHistory();
            if (CollectionUtils.isNotEmpty(imageHistory)) {
                int historyLength = metadata.getHistory().size();
                logger.debug("History data length is '{}'", historyLength);
                if (historyLength < instructionCount) {
                    // history has fewer entries than instructions, so the layers cannot be matched
                    logger.warn("History data length '{}' is smaller than number of image layers '{}', Scan image with excluding base image isn't possible because there's missing data in image history", historyLength, instructionCount);
                } else{
                    int nonEmptyLayersCount = DockerExcludeBaseImageUtils.countNonEmptyLayersExcludingBaseImage(instructionCount, imageHistory);
                    logger.debug("Number of non-empty layers in docker entity '{}' - '{}' excluding base image is '{}'", entity.getImageName(), entity.getId(), nonEmptyLayersCount);
                    return nonEmptyLayersCount;
                }
            }
            // Reached only when the history is null or empty, or too short to match the
            // instructions.
            return 0;
        } catch (Exception e){
            logger.warn("Error while trying to get number of non-empty layers in docker entity '{}' - '{}' excluding base image, Error: {}", entity.getImageName(), entity.getId(), e.getMessage());
            logger.debug("Error while trying to get number of non-empty layers in docker entity '{}' - '{}' excluding base image, Error: ", entity.getImageName(), entity.getId(), e);
            return 0;
        }
    }

    /**
     * Each FROM resets the counter to 0, so in a multi-stage Dockerfile only the instructions of
     * the final stage are counted. Example: "FROM a", "RUN x \", "&& y", "COPY . /" gives 2,
     * because the continuation line is skipped. A read failure is logged and yields 0.
     */
    public static int countInstructionsExcludingBaseImage(File dockerfileFile) {
        try{
            logger.debug("Counting number of dockerfile instructions excluding base image in '{}'", dockerfileFile.getAbsolutePath());
            List<String> dockerfileLines = Files.readAllLines(dockerfileFile.toPath(), Charset.defaultCharset());
            boolean skipNextLine = false;
            int instructionsCounter = 0;
            for (String dockerfileLine : dockerfileLines) {
                dockerfileLine = dockerfileLine.trim();
                // If previous line ended with '\', current line is command continuation, skip it
                if (!skipNextLine) {
                    // Upper-casing lets lowercase instructions such as "run" match the prefixes.
                    dockerfileLine = dockerfileLine.toUpperCase();
                    if (dockerfileLine.startsWith(DOCKERFILE_INSTRUCTION_FROM)) {
                        instructionsCounter = 0;
                    }
                    else if (Stream.of(DOCKERFILE_INSTRUCTIONS).anyMatch(dockerfileLine::startsWith)) {
                        ++instructionsCounter;
                    }
                }
                // Evaluated on every line, continuation lines included. A chain of lines ending in
                // '\' is therefore skipped until a line without the trailing backslash.
                skipNextLine = dockerfileLine.endsWith("\\");
            }
            logger.debug("Number of Dockerfile instructions in '{}' excluding base image is '{}'", dockerfileFile.getAbsolutePath(),instructionsCounter);
            return instructionsCounter;
        } catch (Exception e){
            logger.warn("Error during counting number of dockerfile instruction in '{}', Exception: '{}'", dockerfileFile.getAbsolutePath(), e.getMessage());
            logger.debug("Error during counting number of dockerfile instruction in '{}', Exception: ", dockerfileFile.getAbsolutePath(), e);
            return 0;
        }
    }

    /**
     * Walks the newest imageLayersCount history entries from the end backwards and counts those
     * not flagged as empty. Example: history empty flags [false, true, false, false] with count 2
     * checks indexes 3 and 2 and returns 2. If imageLayersCount exceeds the history size, the
     * negative index throws; the catch logs it and the count gathered so far is returned.
     */
    public static int countNonEmptyLayersExcludingBaseImage(int imageLayersCount, List<LayerHistory> imageHistory) {
        logger.debug("DockerExcludeBaseImageUtils - countNonEmptyLayersExcludingBaseImage - START");
        logger.debug("Counting number of non-empty layers excluding base image in image history");
        int historyLength = imageHistory.size();
        int nonEmptyLayersCounter = 0;
        try{
            // layer index
            for(int i = 0; i < imageLayersCount; i++){
                // get last images layer index in history data array
                int index = historyLength - 1 - i;
                LayerHistory layerHistory = imageHistory.get(index);
                if (!layerHistory.isEmptyLayer()){
                    nonEmptyLayersCounter++;
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to scan docker image layers with excluding base image, Error: {}",e.getMessage());
            logger.debug("Failed to scan docker image layers with excluding base image, Exception: ", e);
        }
        logger.debug("DockerExcludeBaseImageUtils - countNonEmptyLayersExcludingBaseImage - END - {}", nonEmptyLayersCounter);
        return nonEmptyLayersCounter;
    }

    /**
     * An existing directory yields null. A path that does not exist locally is downloaded only if
     * isValidUrl accepts it, through the given proxy; otherwise the result is null. Callers must
     * handle a null return.
     */
    public static File getDockerFile(String dockerfilePath, WssProxy wssProxy) {
        logger.info("Looking for Dockerfile '{}'", dockerfilePath);
        File dockerfileFile = new File(dockerfilePath);
        if (dockerfileFile.exists()) {
            if (dockerfileFile.isFile()) {
                logger.info("Dockerfile was found '{}'", dockerfileFile.getAbsolutePath());
            } else {
                logger.error("Dockerfile '{}' should be a file not a directory!", dockerfilePath);
                dockerfileFile = null;
            }
        } else {
            dockerfileFile = null;
            if(isValidUrl(dockerfilePath)){
                dockerfileFile = WssRemoteFile.getRemoteFile(dockerfilePath, DOCKERFILE_REMOTE, wssProxy);
            }
            else{
                logger.error("Remote Dockerfile '{}' wasn't found!", dockerfilePath);
            }
        }
        return dockerfileFile;
    }

    /**
     * Requires both URL parsing and URI conversion to succeed. A bare path such as "Dockerfile"
     * has no protocol, so it fails parsing and yields false.
     */
    public static boolean isValidUrl(String url) {
        try {
            new URL(url).toURI();
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }
    
    
    /**
     * Returns the number of non-empty layers from the oldest one up to and including the layer
     * that contains the label. It starts from the total and subtracts each non-empty layer above
     * that layer. Example: history oldest to newest is A non-empty, L empty with label, B
     * non-empty, C non-empty. The total is 3; C gives 2, B gives 1, then L stops the loop, so the
     * result is 1. If no entry contains the label, every non-empty layer is subtracted and the
     * result is 0.
     */
    public static int getLayerIndexAfterExclude(DockerImageMetadata metadata, String label) {
        logger.debug("DockerExcludeBaseImageUtils - getLayerIndexAfterExclude - START");
        // return base 0 if label not exists in config
        if (!(labelExists(metadata, label))) {
            logger.debug("DockerExcludeBaseImageUtils - getLayerIndexAfterExclude - END - label {} not found", label);
            return 0;
        } else {
            logger.debug("DockerExcludeBaseImageUtils - getLayerIndexAfterExclude - label {} found", label);

            int indexAfterLabel;
            List<LayerHistory> imageHistory = metadata.getHistory();
            indexAfterLabel = nonEmptyLayerCount(imageHistory);

            for (int i= imageHistory.size()-1; i>=0 ; i--) {
                LayerHistory h = imageHistory.get(i);
                if (isExcludeLayer(h.getCreatedBy(), label)) {
                    break;
                }
                if (!h.isEmptyLayer()){
                    indexAfterLabel--;
                }
            }
            logger.debug("DockerExcludeBaseImageUtils - getLayerIndexAfterExclude - END - {}", indexAfterLabel);
            return indexAfterLabel;
        }
    }
    
    /**
     * The label must be in key=value form: without '=', splitLabel[1] throws. For "k=v=w" only "v"
     * is compared with the config value.
     */
    private static boolean labelExists(DockerImageMetadata metadata, String label) {

        DockerImageConfig config = metadata.getConfig();
        if (config == null) {
            return false;
        }

        String[] splitLabel = label.split("=");
        String key = splitLabel[0];
        String value = splitLabel[1];
        Map<String, String> labels = config.getLabels();
        // The null check makes a missing key give false instead of throwing on equals.
        return labels.get(key) != null && labels.get(key).equals(value);
    }

    private static int nonEmptyLayerCount(List<LayerHistory> imageHistory) {
        return (int) imageHistory.stream().filter(h -> !h.isEmptyLayer()).count();
    }
    
    public static boolean isExcludeLayer(String createdBy, String excludeLabel) {

        // Plain substring match of the whole key=value text against the history command. A null
        // createdBy never matches.
        return createdBy != null && createdBy.contains(excludeLabel);
    }
}
