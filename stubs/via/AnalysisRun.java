/*
 * Stand-in for a code-analysis engine's Python units, which no package registry serves (see
 * README, "Stand-ins"): a line scanner of files, classes, functions and imports.
 */
package via;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * The Python files of a run, read into files, classes and functions with their lines, and which
 * files import which.
 */
public final class AnalysisRun {

    private static final Pattern DEF = Pattern.compile("^(\\s*)(async\\s+)?def\\s+(\\w+)");
    private static final Pattern CLASS = Pattern.compile("^(\\s*)class\\s+(\\w+)");
    private static final Pattern IMPORT = Pattern.compile("^\\s*import\\s+(.+)");
    private static final Pattern FROM = Pattern.compile("^\\s*from\\s+(\\.*)([\\w.]*)\\s+import\\s+(.+)");
    private static final Pattern PACKAGES = Pattern.compile("^(.*[/\\\\](site|dist)-packages)[/\\\\]");

    private final List<AnalyzedUnit> units = new ArrayList<>();
    private final Map<ARFile, Map<ARFile, Integer>> importers = new HashMap<>();

    private AnalysisRun() {
    }

    public static AnalysisRun create(Language language, File projectDir, FileList files, Consumer<String> onMissingImport, AnalyzerArgs options,
                                     Predicate<AnalyzedUnit> shouldAnalyze) {
        AnalysisRun run = new AnalysisRun();
        Map<String, ARFile> modules = new LinkedHashMap<>();
        Map<ARFile, List<String[]>> imports = new LinkedHashMap<>();
        for (File file : files) {
            ARFile module = new ARFile(moduleName(projectDir, file), file);
            modules.put(module.getName(), module);
            Set<ARType> types = new LinkedHashSet<>();
            imports.put(module, scan(module, types));
            AnalyzedUnit unit = new AnalyzedUnit(module, types);
            if (shouldAnalyze.test(unit)) {
                run.units.add(unit);
            }
        }
        // each import is {module, imported name or null, line}: "from m import x" is m.x, else m;
        // "import a.b" the longest prefix of a.b that names a file of the run
        imports.forEach((importer, list) -> list.forEach(entry -> {
            ARFile target = null;
            if (entry[1] != null) {
                target = modules.getOrDefault(entry[0].isEmpty() ? entry[1] : entry[0] + "." + entry[1], modules.get(entry[0]));
            }
            for (String module = entry[0]; entry[1] == null && target == null && !module.isEmpty(); module = module.contains(".") ? module.substring(0, module.lastIndexOf('.')) : "") {
                target = modules.get(module);
            }
            if (target == null) {
                onMissingImport.accept(entry[0]);
            } else {
                run.importers.computeIfAbsent(target, key -> new LinkedHashMap<>()).putIfAbsent(importer, Integer.valueOf(entry[2]));
            }
        }));
        return run;
    }

    public Collection<AnalyzedUnit> getUnits() {
        return units;
    }

    /**
     * @return the files importing the given one, each with the line of its first such import
     */
    public Map<ARFile, Integer> importersOf(ARFile file) {
        return importers.getOrDefault(file, Collections.emptyMap());
    }

    /**
     * Reads the declarations into the file (nested by indentation) and returns the imports.
     */
    private static List<String[]> scan(ARFile file, Set<ARType> types) {
        List<String[]> imports = new ArrayList<>();
        List<String> lines;
        try {
            lines = Files.readAllLines(file.getFile().toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return imports;
        }
        LinkedList<ARType> open = new LinkedList<>();
        Map<ARType, Integer> indents = new HashMap<>();
        String quote = null;
        int lastCode = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            String text = line.trim();
            if (quote != null || text.startsWith("\"\"\"") || text.startsWith("'''")) {
                // a triple-quoted block: skipped up to its closing quotes
                String delimiter = quote != null ? quote : text.substring(0, 3);
                String rest = quote != null ? text : text.substring(3);
                quote = rest.contains(delimiter) ? null : delimiter;
                continue;
            }
            if (text.isEmpty() || text.startsWith("#")) {
                continue;
            }
            int indent = line.length() - line.replaceAll("^\\s+", "").length();
            while (!open.isEmpty() && indent <= indents.get(open.peek())) {
                open.pop().setEndLine(lastCode);
            }
            ARType parent = open.isEmpty() ? file : open.peek();
            Matcher def = DEF.matcher(line);
            Matcher cls = CLASS.matcher(line);
            ARType declaration = def.find() ? new ARType(def.group(3), i + 1, parent) : cls.find() ? new ARClass(cls.group(2), i + 1, parent) : null;
            if (declaration != null) {
                types.add(declaration);
                indents.put(declaration, indent);
                open.push(declaration);
            }
            addImports(file.getName(), file.getFile().getName().equals("__init__.py"), text, i + 1, imports);
            lastCode = i + 1;
        }
        for (ARType declaration : open) {
            declaration.setEndLine(lastCode);
        }
        return imports;
    }

    private static void addImports(String module, boolean isPackage, String text, int line, List<String[]> imports) {
        Matcher from = FROM.matcher(text);
        Matcher plain = IMPORT.matcher(text);
        if (from.find()) {
            String target = from.group(2);
            if (!from.group(1).isEmpty()) {
                // relative to the importer's package, one level up for each dot after the first
                String base = isPackage ? module : module.contains(".") ? module.substring(0, module.lastIndexOf('.')) : "";
                for (int dots = 1; dots < from.group(1).length() && base.contains("."); dots++) {
                    base = base.substring(0, base.lastIndexOf('.'));
                }
                target = target.isEmpty() ? base : base.isEmpty() ? target : base + "." + target;
            }
            for (String name : from.group(3).replaceAll("[()]", "").split(",")) {
                imports.add(new String[]{target, name.trim().split("\\s+")[0], String.valueOf(line)});
            }
        } else if (plain.find()) {
            for (String name : plain.group(1).split(",")) {
                imports.add(new String[]{name.trim().split("\\s+")[0], null, String.valueOf(line)});
            }
        }
    }

    /**
     * The path relative to the nearest site-packages or dist-packages folder, else to the
     * project, dotted, without ".py" and a final ".__init__".
     */
    private static String moduleName(File projectDir, File file) {
        Matcher packages = PACKAGES.matcher(file.getPath());
        Path base = packages.find() ? new File(packages.group(1)).toPath() : projectDir.toPath();
        String name = base.toAbsolutePath().normalize().relativize(file.toPath().toAbsolutePath().normalize()).toString();
        name = name.replace(File.separatorChar, '.').replaceAll("\\.py$", "");
        return name.endsWith(".__init__") ? name.substring(0, name.length() - ".__init__".length()) : name.equals("__init__") ? "" : name;
    }
}
