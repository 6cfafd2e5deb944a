/*
 * Writes one text file per vulnerability and entry point, listing each call edge of the graph. It
 * walks every node, each edge of that node, and each target the edge resolves to. The line number
 * of a target line comes from the first use of that edge at the node's instruction. A failure is
 * logged, not thrown, so the caller goes on without the file.
 */
package via;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import lorlerix.analysis.utils.ViaLogger;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;

/**
 * Writes a call graph's edges, one "caller -> callee (line N)" a line.
 */
public final class ReportWriter {

    private ReportWriter() {
    }

    public static void write(AnalysisLibVulnerability vulnerability, String mainName, CallGraph graph, AnalyzerArgs args) {
        // For example, mainName "Main" and a vulnerability "V1" give the file
        // Main_V1_callgraph.txt inside args.outputDir.
        String fileName = mainName + "_" + vulnerability.getVulnerability() + "_callgraph.txt";
        // With no open options, Files.newBufferedWriter creates the file or truncates an existing
        // one. Try-with-resources flushes and closes it even if a line throws.
        try (PrintWriter writer = new PrintWriter(Files.newBufferedWriter(Paths.get(args.outputDir, fileName), StandardCharsets.UTF_8))) {
            for (CallNode node : graph) {
                for (Iterator<CallEdge> edges = node.edges(); edges.hasNext(); ) {
                    CallEdge edge = edges.next();
                    for (CallNode target : node.getTargets(edge)) {
                        writer.println(node + " -> " + target + " (line " + node.getInstruction().lineOf(node.getInstruction().getUses(edge)[0].value()) + ")");
                    }
                }
            }
        } catch (IOException e) {
            // Only opening the file can land here, because PrintWriter swallows its own write
            // errors rather than throwing IOException.
            ViaLogger.getInstance().log("Failed to write " + fileName + ": " + e.getMessage());
        }
    }
}
