/*
 * Resolves the dependencies of Python projects whose pyproject.toml names a build backend starting
 * with "poetry.". It runs poetry commands in the manifest's folder and merges three sources: "pip
 * freeze" inside the Poetry environment (package name to local file), poetry.lock (name to
 * version) and the indented output of "poetry show --tree" (the hierarchy). Control runs from
 * collectDependenciesOfResolver through an optional "poetry install" pre-step, then
 * parseNameToBinary, parseLockFile and parseDependenciesTree/parseTree, which build each node with
 * getDependencyInfo. Only packages named in the lock file reach the result, and failures are
 * logged, giving an empty or partial list.
 */
package org.lorlerix.agent.dependency.resolver.python;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.DependencyCalculator;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.python.model.poetry.PPTTool;
import org.lorlerix.agent.dependency.resolver.python.model.poetry.PyProjectToml;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.config.interfaces.EnableDependencyResolver;
import org.lorlerix.config.interfaces.EnableRecommendation;
import org.lorlerix.utils.FailErrorLevelHandler;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.WssStringUtils;
import org.lorlerix.utils.command.Command;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.logger.LoggerFactory;

@EnableRecommendation(prefix = "python")
@EnableDependencyResolver(enableFlags = "python.resolveDependencies",disableFlags = "quickMode")
public class PoetryDependencyResolver extends AbstractPythonDependencyResolver {

    private static final String BUILD_BACKEND = "build-backend";
    private static final String LOCK_FILE_NAME = "poetry.lock";
    private static final String POETRY = "poetry";
    private static final String SHOW = "show";
    private static final String TREE = "--tree";
    private static final String INSTALL = "install";
    private static final String PACKAGE = "[[package]]";
    private static final String PACKAGE_DEP = "[package.dependencies]";
    private static final String METADATA = "[metadata]";
    private static final String NAME = "name";
    private static final String VERSION = "version";
    private static final int INDEX_ZERO = 0;
    /**
     * Width in columns of one nesting level in the tree output; parseTree uses it to pop several
     * parents at once when the indentation drops by more than one level.
     */
    private static final int INDENTATION_SIZE = 4;
    private static final String IGNORE_DEV_DEPS = "--no-dev";
    public static final String EXCEPTION = "Exception: ";
    private boolean runPreStep;
    private boolean poetryIncludeDevDependencies;
    private final Logger logger = LoggerFactory.getLogger(PoetryDependencyResolver.class);

    public PoetryDependencyResolver(Map<String, Object> configMap) {
        // Both keys must be present in configMap with Boolean values, because these casts unbox
        // them.
        runPreStep = (Boolean) configMap.get("python.runPoetryPreStep");
        poetryIncludeDevDependencies = (Boolean) configMap.get("python.includePoetryDevDependencies");
        failErrorLevelHandler = FailErrorLevelHandler.getInstance();
    }

    /**
     * Leaves both flags false and does not assign failErrorLevelHandler.
     */
    public PoetryDependencyResolver() {}

    @Override
    public Collection<DependencyInfo> collectDependenciesOfResolver(String bomFile) {
        List<DependencyInfo> hierarchyTree = new ArrayList<>();
        if (!isPoetryPyProjectToml(bomFile)) {
            logger.debug("Skipping {}",bomFile);
            return Collections.emptyList();
        }
        try {
            // A bare file name has no parent, so getParent returns null; the resulting exception
            // is caught below and an empty list is returned.
            String bomFileFolder = Paths.get(bomFile).getParent().toString();
            String lockFilePath = Paths.get(bomFileFolder, LOCK_FILE_NAME).toString();
            // check if the pre-step option is activate
            if (runPreStep) {
                runPreStep(bomFileFolder);
            }

            // Running pip through "poetry run" makes it list the project's own environment rather
            // than the global one.
            List<String> lines = runPoetryPipFreeze(bomFileFolder);
            Map<String, File> nameToFile = parseNameToBinary(lines);

            Map<String, String> nameToVersion = parseLockFile(lockFilePath);

            hierarchyTree = parseDependenciesTree(bomFileFolder, nameToVersion, nameToFile);

        } catch (Exception e) {
            logger.warn("Error: class- {}, message- {}", e.getClass(), e.getMessage());
        }
        return hierarchyTree;
    }

    private Map<String, File> parseNameToBinary(List<String> lines) {
        String separator = OsUtils.isWindows() ? " @ file:///" : " @ file://";
        Map<String, File> nameToPathMap = new HashMap<>();
        if (lines != null) {
            if (lines.isEmpty()) {
                logger.debug("The virtual environment is empty, please set python.runPoetryPreStep = true, or run '{} {}'", POETRY, INSTALL);
            }
            // Keeps only lines made of a space-free name, the separator and a space-free path, so
            // pinned lines such as "name==1.0" and paths containing spaces are dropped.
            lines.removeIf(line -> !line.matches("[^ ]+" + separator + "[^ ]+"));
            for (String line : lines) {
                String[] nameToPath = line.split(separator);
                String name = nameToPath[0];
                String path = nameToPath[1];
                if (StringUtils.isNotBlank(path)) {
                    File file = Paths.get(path).toFile();
                    nameToPathMap.put(name, file);
                }
            }
        }
        return nameToPathMap;
    }

    private List<String> runPoetryPipFreeze(String bomFileFolder) {
        // The result of execute is not checked; whatever output lines the command produced are
        // parsed.
        Command cmd = new Command(bomFileFolder, POETRY, "run", "pip", "freeze");
        cmd.execute();
        return cmd.getOutputLines();
    }

    
    @Override
    public boolean isPackageManagerInstalled(String rootDirectory) {
        // Runs from the current directory, so rootDirectory has no effect on the check.
        return new Command(".", POETRY, "--version").execute();
    }


    @Deprecated
    public Collection<DependencyInfo> resolvePoetryDependencies(String projectFolder, String topLevelFolder, Set<String> dependenciesFiles) {
        // Uses only the first element of the set, chosen by its iteration order; an empty set
        // throws ArrayIndexOutOfBoundsException.
        return collectDependenciesOfResolver((String) dependenciesFiles.toArray()[0]);
    }

    @Override
    public Set<String> getPackageManagers() {
        return new HashSet<>(Collections.singletonList(POETRY));
    }

    @Override
    public Collection<String> getManifestFiles() {
        return Collections.singletonList("pyproject.toml");
    }

    @Override
    public String getDependencyTypeName() {
        return POETRY.toUpperCase();
    }

    @Override
    public String[] getBomPattern() {
        // Narrows the inherited patterns to those ending in ".toml".
        return Arrays.stream(super.getBomPattern()).filter(pattern -> pattern.endsWith(".toml")).toArray(String[]::new);
    }

    @Override
    public String[] getDefaultBomPattern() {
        return new String[]{"**/*pyproject.toml"};
    }

    @Override
    public void recommendationHandler(Set<String> filesSet, Map<String, Object> params) {
        for (String file : filesSet) {
            if (!isExcludedTargetFolder(file)) {
                if (file.endsWith("pyproject.toml")) {
                    logger.info("{} file/folder detected", file);
                    params.putIfAbsent("python.resolveDependencies", true);
                    break;
                }
            }
        }
    }

    @Override
    public Collection<String> getRecommendationIncludes() {
        List<String> includes = new LinkedList<>();
        includes.add("**/*pyproject.toml");
        return includes;
    }


    /**
     * Adds --no-dev unless dev dependencies are wanted, matching the flag given to "poetry
     * install". A failed command is reported at level "error", and empty output gives an empty
     * list.
     */
    private List<DependencyInfo> parseDependenciesTree(String bomFileFolder, Map<String, String> nameToVersion, Map<String, File> nameToFile) {
        List<DependencyInfo> hierarchyTree = new ArrayList<>();
        try {
            Command cmd = new Command(bomFileFolder, POETRY, SHOW, TREE);
            if (!poetryIncludeDevDependencies) {
                cmd.addArgs(IGNORE_DEV_DEPS);
            }
            boolean success = cmd.execute();
            List<String> treeOutput = cmd.getOutputLines();

            if (!success) {
                String errMsg = "Failed to execute poetry show --tree command";
                failErrorLevelHandler.handleFailErrorLevel(errMsg, logger, "error", isImpactAnalysisEnabled);
            } else {
                if (!treeOutput.isEmpty()) {
                    hierarchyTree = parseTree(treeOutput, nameToVersion, nameToFile);
                }
            }
        } catch (Exception e) {
            logger.warn("Couldn't parse line, error: {} - {}", e.getClass(), e.getMessage());
        }
        return hierarchyTree;
    }

    /**
     * Builds the forest from "poetry show --tree" output. Root lines start at column 0 as "name
     * version description", and child lines start with box-drawing prefixes. The stack holds the
     * chain of ancestors of the last line, so its top is where a deeper next line attaches. For
     * example, "requests 2.31.0 ..." is a root, "├── idna >=2.5" has its dash at column 1, and "│
     * └── x" has it at column 5.
     */
    private List<DependencyInfo> parseTree(List<String> treeOutput, Map<String, String> nameToVersion, Map<String, File> nameToFile) {
        List<DependencyInfo> hierarchyTree = new LinkedList<>();
        Stack<DependencyInfo> parentDependencies = new Stack<>(); // parent is the head
        int prevLineIndentation = 0;
        for (String singleLine : treeOutput) {
            // Each box character is replaced by one ASCII character, and the two-character "──" by
            // "--", so column positions, and hence the depth from indexOf("-"), are unchanged.
            singleLine = singleLine.replace("├", "|").replace("└", "`").replace("│", "|").replace("──", "--");
            try {
                if (singleLine.startsWith("|") || singleLine.startsWith("`") || singleLine.startsWith(" ")) {
                    singleLine = rtrim(singleLine);
                    // The column of the first dash encodes depth: 1 for direct children, then 5, 9
                    // and so on, one INDENTATION_SIZE step per level.
                    int indexOfFirstDash = singleLine.indexOf("-");
                    String dependencyName = dependencyNameFrom(singleLine);
                    // Skipped lines leave the stack and prevLineIndentation untouched, so children
                    // of an unlocked package attach to its nearest kept ancestor. For example, a
                    // line at column 9 under a skipped column-5 line goes under the column-1 node.
                    if (!nameToVersion.containsKey(dependencyName)) {
                        continue;
                    }
                    String version = nameToVersion.get(dependencyName);
                    DependencyInfo currentDependency = getDependencyInfo(dependencyName, version, nameToFile);
                    // if the current dependency is a transitive dependency
                    if (singleLine.startsWith("|") || singleLine.startsWith(" ") || singleLine.startsWith("`")) {
                        // A branch line seen before any root has no parent and is dropped.
                        if (parentDependencies.isEmpty()) {
                            continue;
                        }

                        // Same column as the previous line means a sibling, so the previous node
                        // is popped and the top becomes their shared parent.
                        if (indexOfFirstDash == prevLineIndentation) {                   // sibling of previous line
                            parentDependencies.pop();
                        } else if (indexOfFirstDash < prevLineIndentation) {             // for child dependency, the dash line have to be larger then previous line
                            // Pops one node per level climbed, plus the sibling. From column 9 to
                            // column 1 with stack [root, A, B, C], prev goes 9, 5, 1 to -3,
                            // popping C, B and A, so the line attaches to root. From 9 to 5, it
                            // pops C and B, so it attaches to A.
                            while (prevLineIndentation > (indexOfFirstDash - INDENTATION_SIZE) && !parentDependencies.isEmpty()) {  // more than one parent behind current dependency
                                parentDependencies.pop();
                                prevLineIndentation -= INDENTATION_SIZE;
                            }
                        }

                        if (!parentDependencies.isEmpty()) {
                            parentDependencies.peek().getChildren().add(currentDependency);
                        } else {
                            // If the stack was emptied, the line is kept as a top-level entry
                            // rather than lost.
                            hierarchyTree.add(currentDependency);
                        }

                        // Pushed so that deeper following lines can become its children.
                        parentDependencies.push(currentDependency);
                    } else {
                        hierarchyTree.add(currentDependency);
                        clearStackAndPushDirectParent(parentDependencies, currentDependency);
                    }
                    // Stored for the next line's sibling or climb comparison; it is not updated
                    // for skipped lines.
                    prevLineIndentation = indexOfFirstDash;
                } else { // it is a root dependency
                    // A root line resets the depth and becomes the only ancestor.
                    prevLineIndentation = INDEX_ZERO;
                    String dependencyName = getDependencyName(singleLine);
                    if (!nameToVersion.containsKey(dependencyName)) {
                        continue;
                    }
                    String version = nameToVersion.get(dependencyName);
                    DependencyInfo rootDependency = getDependencyInfo(dependencyName, version, nameToFile);
                    hierarchyTree.add(rootDependency);
                    clearStackAndPushDirectParent(parentDependencies, rootDependency);
                }

            } catch (Exception e) {
                logger.warn("Couldn't parse line {}, error: {} - {}", singleLine, e.getClass(), e.getMessage());
            }
        }
        return hierarchyTree;
    }

    private void clearStackAndPushDirectParent(Stack<DependencyInfo> parentDependencies, DependencyInfo directDependency) {
        // Discards the previous tree's ancestry so the next branch lines attach only under the new
        // root.
        parentDependencies.clear();
        parentDependencies.push(directDependency);
    }

    private String dependencyNameFrom(String line) {
        // Skips the tree prefix up to the first letter and returns the text before the next space,
        // e.g. "|   `-- idna >=2.5,<4" gives "idna". A line with no space after the name makes
        // indexOf return -1, and the substring throws, which parseTree catches, logs and skips.
        int firstCharacterIndex = WssStringUtils.firstLetterPositionOf(line);
        String stringFromCharacter = line.substring(firstCharacterIndex);
        int firstSpaceIndex = stringFromCharacter.indexOf(" ");
        return stringFromCharacter.substring(0, firstSpaceIndex);
    }

    private String getDependencyName(String singleLine) {
        // A root line is "name version description", or "name version" without a description.
        return singleLine.split(" ")[0];
    }

    /**
     * Group and artifact default to the package name. When pip freeze reported a local file for
     * the exact same name string, artifactId and filename become that file's name and sha1 is
     * computed from its content. additionalSha1 is always derived from name, version and type.
     */
    private DependencyInfo getDependencyInfo(String dependencyName, String version, Map<String, File> nameToFile) {
        DependencyInfo d = new DependencyInfo();
        d.setDependencyType(DependencyType.PYTHON);
        d.setGroupId(dependencyName);
        d.setArtifactId(dependencyName);
        if (nameToFile.containsKey(dependencyName)) {
            File file = nameToFile.get(dependencyName);
            d.setArtifactId(file.getName());
            d.setFilename(file.getName());
            d.setSha1(calculateSha1(file));
        }
        d.setVersion(version);
        d.setAdditionalSha1(DependencyInfoUtils.calculateAdditionalSha1(dependencyName, version, DependencyType.PYTHON));
        return d;
    }

    /**
     * Returns null when the file cannot be read, leaving the dependency without a sha1.
     */
    private String calculateSha1(File file) {
        String sha1 = null;
        try {
            sha1 = DependencyCalculator.calculateSHA1(file);
        } catch (IOException e) {
            logger.debug("failed to calculate sha1 for {}", file.getPath());
        }
        return sha1;
    }

    /**
     * Trims only trailing whitespace, because leading indentation carries the depth; an
     * all-whitespace string becomes "".
     */
    private static String rtrim(String s) {
        int i = s.length() - 1;
        while (i >= 0 && Character.isWhitespace(s.charAt(i))) {
            i--;
        }
        return s.substring(0, i + 1);
    }

    private void runPreStep(String folderPath) {
        logger.debug("running pre-steps on folder {}", folderPath);
        // Any output from "poetry install" counts as success here. runPoetryInstall also reports a
        // failed exit on its own, so a failing command that prints nothing is reported twice.
        boolean success = false;
        List<String> installOutput = runPoetryInstall(folderPath);
        if (!installOutput.isEmpty()) {
            success = true;
        }
        if (!success) {
            logger.warn("Can't run '{} {}'",POETRY, INSTALL);
            String errMsg = "python.runPreStep = true, but the pre-step failed";
            failErrorLevelHandler.handleFailErrorLevel(errMsg, logger, "preStep", isImpactAnalysisEnabled);
        }
    }

    private List<String> runPoetryInstall(String folderPath) {
        // An exception while running keeps the empty list, which runPreStep then treats as
        // failure.
        List<String> installOutput = new LinkedList<>();
        try {
            Command cmd = new Command(folderPath, POETRY, INSTALL);
            if (!poetryIncludeDevDependencies) {
                cmd.addArgs(IGNORE_DEV_DEPS);
            }
            boolean success = cmd.execute();
            installOutput = cmd.getOutputLines();

            if (!success) {
                logger.warn("Failed to execute {} {} command, folderPath: {}",POETRY, INSTALL, folderPath);
                String errMsg = "python.runPoetryPreStep = true, but the pre-step failed";
                failErrorLevelHandler.handleFailErrorLevel(errMsg, logger, "preStep", isImpactAnalysisEnabled);
            }
        } catch (Exception e) {
            logger.warn("Failed during run {} {} command, {}",POETRY, INSTALL, EXCEPTION + e.getMessage());
        }
        return installOutput;
    }

    private Map<String, String> parseLockFile(String lockFilePath) {
        // Scans the lock file line by line instead of parsing TOML. A "[[package]]" line opens a
        // block, "name" and "version" values are collected, and the pair is recorded at the next
        // truly empty line while the block is still open. A block at end of file with no blank
        // line after it is not recorded. For duplicate names the first version wins.
        Map<String, String> nameToVersion = new HashMap<>();
        String line = "";
        String value;
        boolean insidePackage = false;
        String version = "";
        String dependencyName = "";
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(lockFilePath))) {
            while ((line = bufferedReader.readLine()) != null) {
                // Checked before trimming, so only a truly empty line closes a block; a line of
                // spaces does not.
                if (line.isEmpty() && insidePackage) {
                    insidePackage = false;
                    nameToVersion.putIfAbsent(dependencyName, version);
                    version = "";
                    dependencyName = "";
                }
                line = line.trim();
                // Closing the block here stops keys inside dependency and metadata tables from
                // being taken as the package's own name or version.
                if (line.startsWith(PACKAGE_DEP) || line.startsWith(METADATA)) {
                    insidePackage = false;
                } else if (line.equals(PACKAGE)) {
                    insidePackage = true;
                } else if (insidePackage && line.contains("=")) {
                    // Takes the text between the first quote and the last character, which assumes
                    // the value is a quoted string. Lines without '=' (the rest of a multi-line
                    // "files = [ ... ]" list) are passed over.
                    value = line.substring(line.indexOf('"') + 1, line.length() - 1);
                    // The key is the text before the first '=', trimmed, e.g. "version" in version
                    // = "2.31.0".
                    switch (line.substring(INDEX_ZERO, line.indexOf('=')).trim()) {
                        case VERSION:
                            version = value;
                            break;
                        case NAME:
                            dependencyName = value;
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (IOException e) {
            // A missing or unreadable lock file leaves the entries read so far; an empty map makes
            // parseTree skip every line.
            logger.warn("Error {}: parsing poetry.lock file", e.getMessage());
        }
        return nameToVersion;
    }

    protected boolean isPoetryPyProjectToml(String bomFile) {
        // Checks the build-backend in the tool's in-tree hooks first and then the one in
        // build-system. A value such as "poetry.core.masonry.api" qualifies, and a manifest that
        // fails to parse is rejected.
        logger.debug("isPoetryPyProjectToml - START - {}", bomFile);
        boolean result = false;
        PyProjectToml pyProject = FilesUtils.mapTomlToClass(new File(bomFile), PyProjectToml.class);
        if(pyProject == null) {
            logger.debug("isPoetryPyProjectToml - END - status: Failed To Parse");
            return false;
        }
        PPTTool tool = pyProject.getTool();
        if(tool != null) {
            final Map<String, Object> inTreeHooks = tool.getInTreeHooks();
            if(inTreeHooks != null && inTreeHooks.containsKey(BUILD_BACKEND))
                result = isValidForPoetry((String)inTreeHooks.get(BUILD_BACKEND));
        }
        if(!result) {
            final Map<String, Object> buildSystem = pyProject.getBuildSystem();
            if(buildSystem != null && buildSystem.containsKey(BUILD_BACKEND))
                result = isValidForPoetry((String)buildSystem.get(BUILD_BACKEND));
        }
        logger.debug("isPoetryPyProjectToml - END - status: {}", result);
        return result;
    }

    private boolean isValidForPoetry(String buildBackend) {
        // Returns false for a null build-backend, so a missing entry never qualifies.
        if(buildBackend != null && buildBackend.startsWith("poetry.")) return true;
        return false;
    }
}
