package org.lorlerix.agent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.utils.docker.DockerUtils;
import org.lorlerix.config.FSAConfigurationManager;

import com.google.gson.GsonBuilder;

/**
 * Start of the agent: java -jar security-agent.jar [-c my.properties] folder|image.tar [analysis.json]
 */
public class Main {

    private static final String USAGE = "Usage: java -jar security-agent.jar [-c my.properties] <folder | image.tar> [analysis.json]";

    public static void main(String[] args) throws Exception {
        String configFile = null;
        List<String> arguments = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if ("-c".equals(args[i]) && i + 1 < args.length) {
                configFile = args[++i];
            } else {
                arguments.add(args[i]);
            }
        }
        if (arguments.isEmpty() || arguments.size() > 2) {
            System.err.println(USAGE);
            System.exit(1);
        }
        FSAConfigurationManager config = new FSAConfigurationManager(configFile);
        File target = new File(arguments.get(0));
        if (!target.isDirectory()) {
            System.err.println("Image scanning is not supported yet: " + target);
            System.exit(1);
        }
        if (arguments.size() > 1) {
            System.err.println("Impact analysis is not supported yet: " + arguments.get(1));
            System.exit(1);
        }
        List<DependencyInfo> dependencies = DockerUtils.resolveDockerEntityDependencies(config, target, new HashMap<>());
        System.out.println(new GsonBuilder().setPrettyPrinting().create().toJson(dependencies));
    }
}
