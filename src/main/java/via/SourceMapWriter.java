package via;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;

/**
 * Writes the source map of a parsed file. The node step moves no line, so its mappings are empty.
 */
public class SourceMapWriter {

    public SourceMapWriter(AstNode ast, File mapFile) throws IOException {
        Map<String, Object> map = new LinkedHashMap<>();
        // Version 3 layout; "file" holds the bare name while "sources" keeps the full path.
        map.put("version", 3);
        map.put("file", new File(ast.filePath).getName());
        map.put("sources", Collections.singletonList(ast.filePath));
        map.put("names", Collections.emptyList());
        map.put("mappings", "");
        // Written in the constructor; an existing map file is replaced.
        Files.write(mapFile.toPath(), new Gson().toJson(map).getBytes(StandardCharsets.UTF_8));
    }
}
