/*
 * Parses the command line and dispatches on the target. A file is scanned as an image tar, by the
 * Docker scanner when it holds manifest.json and by the OCI scanner otherwise. A folder is
 * resolved into dependency trees. With a second argument, those trees feed an impact analysis
 * described by that JSON file. Each result is printed to standard output as pretty JSON.
 */
package org.lorlerix.agent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.lang.StringUtils;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.docker.entity.AbstractEntity;
import org.lorlerix.agent.dependency.resolver.docker.entity.scan.DockerImageScanner;
import org.lorlerix.agent.dependency.resolver.docker.entity.scan.IEntityScanner;
import org.lorlerix.agent.dependency.resolver.docker.entity.scan.OCIImageScanner;
import org.lorlerix.agent.utils.docker.DockerUtils;
import org.lorlerix.config.FSAConfigurationManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import via.AbstractAnalyzer;
import via.AnalysisInput;
import via.AnalyzerArgs;
import via.JavaScriptAnalyzer;
import via.PythonAnalyzer;

/**
 * Start of the agent: java -jar security-agent.jar [-c my.properties] folder|image.tar [analysis.json]
 * (with analysis.json, the impact analysis of the folder's code)
 */
public class Main {

    private static final String MANIFEST = "manifest.json";
    private static final String USAGE = "Usage: java -jar security-agent.jar [-c my.properties] <folder | image.tar> [analysis.json]";

    public static void main(String[] args) throws Exception {
        String configFile = null;
        List<String> arguments = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            // -c consumes the next argument as the config path; a trailing -c with nothing after
            // it is kept as an ordinary argument.
            if ("-c".equals(args[i]) && i + 1 < args.length) {
                configFile = args[++i];
            } else {
                arguments.add(args[i]);
            }
        }
        // One or two positional arguments are accepted, e.g. "-c my.properties app analysis.json"
        // gives the folder app and the input analysis.json.
        if (arguments.isEmpty() || arguments.size() > 2) {
            System.err.println(USAGE);
            System.exit(1);
        }
        // configFile stays null when no -c was given and is passed along as is.
        FSAConfigurationManager config = new FSAConfigurationManager(configFile);
        File target = new File(arguments.get(0));
        if (target.isFile()) {
            // An anonymous subclass of the abstract entity, with the file name as both id and
            // image name.
            AbstractEntity entity = new AbstractEntity(target.getName(), target.getName()) {};
            IEntityScanner scanner = holdsManifest(target) ? new DockerImageScanner(config) : new OCIImageScanner(config);
            print(scanner.scan(entity, target));
            return;
        }
        if (!target.isDirectory()) {
            System.err.println("No such folder or image tar: " + target);
            System.exit(1);
        }
        if (arguments.size() == 1) {
            print(DockerUtils.resolveDockerEntityDependencies(config, target, new HashMap<>()));
            return;
        }
        // the impact analysis needs the deduped entries of the trees
        config.getPropertiesMap().put("enableImpactAnalysis", true);
        // Resolution reads the flag put just above, so the put has to come before this call.
        List<DependencyInfo> dependencies = DockerUtils.resolveDockerEntityDependencies(config, target, new HashMap<>());
        AnalysisInput input;
        try (Reader reader = new InputStreamReader(new FileInputStream(arguments.get(1)), StandardCharsets.UTF_8)) {
            input = new Gson().fromJson(reader, AnalysisInput.class);
        }
        // A workDir missing from the JSON defaults to the scanned folder's absolute path.
        if (input.workDir == null) {
            input.workDir = target.getAbsolutePath();
        }
        AbstractAnalyzer analyzer = new JavaScriptAnalyzer(new AnalyzerArgs());
        // The JavaScript analyzer is tried first; if it doesn't take the folder's manifest, the
        // Python analyzer is used instead.
        if (!analyzer.isManifestFile(target)) {
            analyzer = new PythonAnalyzer();
        }
        analyzer.setDependencies(dependencies);
        print(analyzer.runAnalysis(input));
        // the call graph builder's idle pool thread would keep the JVM alive for a minute
        System.exit(0);
    }

    private static void print(Object result) {
        System.out.println(new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(result));
    }

    /**
     * A "docker save" tar holds manifest.json; an OCI image layout holds index.json instead.
     */
    private static boolean holdsManifest(File tar) throws IOException {
        try (TarArchiveInputStream in = new TarArchiveInputStream(new BufferedInputStream(new FileInputStream(tar)))) {
            TarArchiveEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Entry names may start with "./", so that prefix is dropped before comparing. The
                // first match ends the scan; without one, every entry is read before false is
                // returned.
                if (MANIFEST.equals(StringUtils.removeStart(entry.getName(), "./"))) {
                    return true;
                }
            }
        }
        return false;
    }
}
