package via;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import lombok.SneakyThrows;

import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.ViaLogger;

/**
 * Follows require calls from one JavaScript file, collecting module names, reached files and who
 * requires what.
 */
public class JsRequireCollector implements NodeVisitor {

    /**
     * Names of the library modules that were required.
     */
    Set<String> moduleNames;

    /**
     * Files reached by require instructions. The set includes the file initially provided to the analysis.
     */
    Set<String> visitedFiles;

    /**
     * Files still to be explored.
     */
    private Set<String> pendingFiles;

    /**
     * Files already queued for exploration.
     */
    private Set<String> seenFiles;

    /**
     * Maps each required module or file to the files that require it.
     */
    Map<String, Set<String>> dependencyMap;
    private File currentDir;
    private File currentFile;

    private static final MessageCode messageCode = MessageCode.EUA110;

    private String currentFolder;

    /**
     * Collects the dependency structure of a JavaScript file.
     */
    @SneakyThrows
    public final void collect(String path, Set<File> excludeDirs) {

        // All state is reset so one instance can be reused across calls.
        moduleNames = new HashSet<String>();
        visitedFiles = new HashSet<String>();
        pendingFiles = new HashSet<String>();
        seenFiles = new HashSet<String>();
        dependencyMap = new HashMap<String, Set<String>>();

        // Test if this file makes sense
        File sourceImportFile = MainFileUtils.existingFile(path);
        if ((sourceImportFile == null) || !sourceImportFile.exists()) {
            DependencyResolver.logInvalidEntry(MessageCode.EUA255, path, sourceImportFile);
            return;
        }

        // Canonical paths are stored so different spellings of a path map to one entry.
        visitedFiles.add(sourceImportFile.getCanonicalPath());
        currentFile = sourceImportFile;
        currentDir = currentFile.getParentFile();

        transpileAndVisit(currentFile);

        // Each pending file is visited once; seenFiles prevents re-queueing files already taken
        // out.
        while (pendingFiles.size() > 0) {
            String pending = pendingFiles.iterator().next();
            pendingFiles.remove(pending);
            // Excluded files are dropped here but remain in visitedFiles.
            if (!isNotExcluded(excludeDirs, pending)) {
                continue;
            }

            currentFile = new File(pending);
            assert currentFile.exists();
            currentDir = currentFile.getParentFile();

            // follow required and probably unknown files
            transpileAndVisit(currentFile);
        }

    }

    /**
     * Check if the path does not contain excluded module directory
     */
    public static boolean isNotExcluded(Set<File> excludeDirs, String path) {
        // Plain case-insensitive substring test, so an exclude name also matches longer directory
        // names containing it.
        return excludeDirs.stream().noneMatch(exDir -> path.toLowerCase().contains(exDir.toString().toLowerCase()));
    }


    @SneakyThrows
    private void transpileAndVisit(File sourceImportFile) {

        // only JavaScript files are handled
        if (!isJavaScript(sourceImportFile)) {
            return;
        }

        // transpile to compatible JS
        currentFolder = sourceImportFile.getParent();
        String newFileName = sourceImportFile.getName();
        // The transpiled copy sits next to the source as name_transpiled.js, e.g. app.js gives
        // app_transpiled.js.
        if (newFileName.endsWith(".js")) {
            int index = newFileName.lastIndexOf(".");
            newFileName = newFileName.substring(0, index) + "_transpiled.js";
        }
        File newFile = new File(sourceImportFile.getParentFile().getCanonicalPath(), newFileName);

        AstNode ast = null;
        try {
            ast = JsAstLoader.loadAst(sourceImportFile, newFile, newFile.getParentFile());
        } catch (ExecutionException ex) {
            ViaLogger.getInstance().log(messageCode + ": " + ex.getMessage());
            // Rethrown after logging so collect fails instead of returning partial results.
            throw ex;
        }

        if (ast != null) {
            ast.accept(this);
        } else {
            ViaLogger.getInstance().log(messageCode + ": failed to convert " + sourceImportFile);
        }

    }

    private static boolean isJavaScript(File depsFile) {
        return depsFile.toString().endsWith(".js");
    }

    @Override
    public boolean visit(Node node) {
        if (node instanceof Invocation) {
            // call node

            Invocation callNode = (Invocation) node;

            // get the instruction target
            Node callTarget = callNode.getTarget();

            // get the arguments
            List<Node> arguments = callNode.getArguments();

            // check if '(require(...' is part of this instruction
            if (callTarget.format(0).equals("require") && arguments.size() == 1) {

                // obtain the string of the library to be loaded.
                String theArg = arguments.get(0).format(0);
                // Strips whichever quote style the literal uses, assuming one style per argument.
                if (theArg.contains("'")) {
                    theArg = theArg.replace("'", "");
                } else {
                    theArg = theArg.replace("\"", "");
                }

                // if it's a file
                if (theArg.startsWith("./") || theArg.startsWith("../")) {
                    String thePath = this.currentFolder + File.separator + theArg;

                    // try to add .js extension if there is no extension, or if a directory has a
                    // same-named .js file beside it
                    if (!new File(thePath).exists() || new File(thePath).isDirectory() && new File(thePath + ".js").isFile()) {
                        // Node resolution order used: exact path, then ".js" appended, then a
                        // directory's index.js.
                        if (!theArg.endsWith(".js")) {
                            theArg = theArg + ".js";
                        }
                    } else if (new File(thePath).isDirectory()) {
                        theArg = theArg + File.separator + "index.js";
                    }

                    // check valid path
                    thePath = this.currentFolder + File.separator + theArg;
                    File f = new File(thePath);
                    if (!f.exists()) {
                        // Unresolvable local requires are skipped silently; returning true keeps
                        // the traversal going.
                        return true;
                    }
                    try {
                        // store real relative dependency (maybe is modified)
                        File theRealFile = new File(this.currentDir.getCanonicalPath()
                                + File.separator + theArg.replace("'", ""));

                        // The dependency key is resolved against currentDir, while the file check
                        // used currentFolder.
                        this.addDependency(theRealFile.getCanonicalPath(), currentFile.getCanonicalPath());
                        visitedFiles.add(f.getCanonicalPath());
                        if (!this.seenFiles.contains(f.getCanonicalPath())) {
                            this.seenFiles.add(f.getCanonicalPath());
                            this.pendingFiles.add(f.getCanonicalPath());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // store the library dependency
                        this.addDependency(theArg, this.currentFile.getCanonicalPath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Library names are recorded as written, without resolving to a package
                    // directory.
                    moduleNames.add(theArg);
                }

            }
        }
        return true;
    }

    private void addDependency(String module, String depender) {
        if (!this.dependencyMap.containsKey(module)) {
            this.dependencyMap.put(module, new HashSet<String>());
        }

        Set<String> whoDependsOnMe = this.dependencyMap.get(module);

        whoDependsOnMe.add(depender);

    }

}
