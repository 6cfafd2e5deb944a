/*
 * Loads a JavaScript source into an AST, cached per source file and shared by all callers. On a
 * miss it runs the node parser script and fails unless the script exits with 0. It then reads the
 * module text through SourceModuleResolver, writes it to a temporary file beside the module and
 * parses it. Next it sets the AST's file path and module names, records parse errors under the
 * thread name and module name, and writes a source map. The temporary file, the map and the module
 * file passed in are deleted afterwards.
 */
package via;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.io.FilenameUtils;

import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.ViaLogger;

public class JsAstLoader {
    /**
     * Keyed only by the source file, so on a hit the moduleFile and rootDir of later calls are
     * ignored.
     */
    private static final Cache<File, AstNode> astCache = CacheBuilder.newBuilder().maximumSize(1000).build();
    private static final PathEnvironment pathProvider = PathEnvironment.INSTANCE;
    /**
     * Maps thread name to module name to parse messages; the inner maps are plain HashMaps reached
     * only through the current thread's name.
     */
    public static Map<String, Map<String, Set<String>>> parseErrorsByThread = new ConcurrentHashMap<>();

    @SneakyThrows
    public static AstNode loadAst(File sourceFile, File moduleFile, File rootDir) throws ExecutionException {
        return astCache.get(sourceFile, () -> {
            String workingDirectory = System.getProperty("user.dir");
            String scriptPath = pathProvider.getRootPath()
                                            .resolve("NodeJsJavaScriptAST/javaScriptParser.js").toFile().getCanonicalPath();
            String[] cmd = new String[]{"node", scriptPath, sourceFile.getCanonicalPath()};
            String baseDir = Paths.get(workingDirectory).toAbsolutePath().toString();

            // A non-zero exit aborts the load before the module is read.
            if (new ProcessRunner(baseDir, cmd).run() != 0) {
                throw new Exception("Can not run: " + new Gson().toJson(cmd));
            }
            try {
                ModuleSource moduleSource = SourceModuleResolver.createModule(rootDir, moduleFile);
                // The stream is decoded as UTF-8, as AstParser reads sources, and read one char at
                // a time.
                StringBuilder builder = new StringBuilder();
                try (Reader reader = new InputStreamReader(moduleSource.openStream(), StandardCharsets.UTF_8)) {
                    int ch;
                    while ((ch = reader.read()) != -1) {
                        builder.append((char) ch);
                    }
                }
                AstNode astNode = null;
                File transpiledFile = File.createTempFile("______", "__EUA__".concat(moduleFile.getName()),
                                                          moduleFile.getParentFile());
                String mapPath = null;
                try {
                    try (BufferedWriter writer = Files.newBufferedWriter(transpiledFile.toPath())) {
                        writer.write(builder.toString());
                    }
                    String filePath = transpiledFile.getCanonicalPath();
                    String fileName = sourceFile.getName();
                    // Rejoined with the platform separator after shebang lines become comments, so
                    // line numbers stay aligned with the source.
                    String content = Files.readAllLines(Paths.get(filePath)).stream().map(JsAstLoader::commentShebang)
                                          .collect(Collectors.joining(System.lineSeparator()));

                    ErrorCollector errorCollector = new ErrorCollector();
                    ParserOptions options = new ParserOptions();
                    options.errorListener = errorCollector;
                    options.tolerant = true;
                    options.comments = true;
                    JsParser parser = new JsParser(options, options.errorListener);
                    AstNode parsedNode = parser.parse(content, filePath, 1);
                    // Example: "index.js" becomes "index" and then "index.js" again, while "a.mjs"
                    // keeps its extension and becomes "a.mjs.js".
                    if (fileName.endsWith(".js")) {
                        fileName = FilenameUtils.removeExtension(fileName);
                    }
                    parsedNode.filePath = new File(new File(filePath).getParent(), fileName + ".js")
                                            .getCanonicalPath();

                    new ModuleNameSetter(parsedNode, fileName);
                    if (errorCollector.messages.size() > 0) {
                        if (!parseErrorsByThread.containsKey(Thread.currentThread().getName())) {
                            parseErrorsByThread.put(Thread.currentThread().getName(), new HashMap<String, Set<String>>());
                        }
                        Map<String, Set<String>> errorsByModule = parseErrorsByThread.get(Thread.currentThread().getName());
                        if (!errorsByModule.containsKey(fileName)) {
                            errorsByModule.put(fileName, new HashSet<>());
                        }
                        errorsByModule.get(fileName).addAll(errorCollector.messages);
                    }
                    astNode = parsedNode;
                    String astNodeSourceFilePath = sourceFile.getCanonicalPath();

                    // Example: /app/lib/a.js maps to /app/lib/a_transpiled.map. A path without a
                    // dot makes substring throw, and because astNode is already set, the catch
                    // below keeps the AST.
                    mapPath = astNodeSourceFilePath.substring(0, astNodeSourceFilePath.lastIndexOf("."))
                                      .concat("_transpiled.map");
                    new SourceMapWriter(astNode, new File(mapPath));
                } catch (Exception e) {
                    ViaLogger.getInstance().log(MessageCode.EUA110 + ": " + sourceFile.toString() + "failed to convert");
                    // Without an AST the cause goes on to the caller; a failed map write keeps
                    // the AST.
                    if (astNode == null) {
                        throw e;
                    }
                } finally {
                    // Runs on success and failure alike, so no temporary, map or module file
                    // remains after the call.
                    transpiledFile.delete();
                    moduleFile.delete();
                    if (mapPath != null) {
                        new File(mapPath).delete();
                    }
                }
                assert (astNode != null);
                return astNode;
            } catch (Exception e) {
                throw e;
            }
        });
    }

    /**
     * Turns a shebang line into a line comment so the parser accepts the script.
     */
    @SuppressWarnings("CheckStyle")
    private static String commentShebang(String line) {
        // Example: "#!/usr/bin/env node" becomes "//#!/usr/bin/env node"; other lines are returned
        // unchanged.
        return (line.startsWith("#!")) ? "//".concat(line) : line;
    }
}
