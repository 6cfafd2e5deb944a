/*
 * Turns the lines of a classic yarn.lock into a map from each descriptor to its entry, telling
 * entry headers, fields and dependency lines apart only by their indentation. An unindented line
 * opens a new section, and every descriptor it lists points to that one section. A two-space line
 * sets version or resolved, or opens a dependency block. A four-space line adds a name and range
 * both to the section and to the open block's set. After the pass, each key descriptor's optional
 * flag is set by checking it against the two block sets.
 */
package org.lorlerix.agent.dependency.resolver.js.yarn;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.lorlerix.agent.dependency.resolver.js.yarn.dto.YarnDescriptor;
import org.lorlerix.agent.dependency.resolver.js.yarn.dto.YarnLockFile;
import org.lorlerix.agent.dependency.resolver.js.yarn.dto.YarnLockSection;

/**
 * Parses the classic (v1) yarn.lock text format.
 */
public class YarnLockParser {

    private static final String FIELD_INDENT = "  ";
    private static final String BLOCK_INDENT = "    ";

    public YarnLockFile parse(List<String> lines) {
        YarnLockFile lockFile = new YarnLockFile();
        Set<YarnDescriptor> required = new HashSet<>();
        Set<YarnDescriptor> optional = new HashSet<>();
        YarnLockSection section = null;
        Set<YarnDescriptor> block = null;
        for (String line : lines) {
            if (StringUtils.isBlank(line) || line.startsWith("#")) {
                continue;
            }
            if (!line.startsWith(FIELD_INDENT)) {
                // an entry: one or more descriptors sharing one section
                section = new YarnLockSection();
                // The open block is cleared here so that indented dependency lines cannot carry
                // over from the previous entry into the new one.
                block = null;
                for (String descriptor : StringUtils.removeEnd(line.trim(), ":").split(", ")) {
                    lockFile.getDependencies().put(descriptor(unquote(descriptor)), section);
                }
            } else if (!line.startsWith(BLOCK_INDENT)) {
                String field = line.trim();
                // Any field line other than the two block headers closes the block, and four-space
                // lines are then ignored until another block header appears.
                block = "dependencies:".equals(field) ? required : "optionalDependencies:".equals(field) ? optional : null;
                String value = unquote(StringUtils.substringAfter(field, " ").trim());
                // The section check drops fields that come before the first entry header.
                if (section != null && field.startsWith("version ")) {
                    section.setVersion(value);
                } else if (section != null && field.startsWith("resolved ")) {
                    section.setResolved(value);
                }
            } else if (block != null && section != null) {
                String text = line.trim();
                YarnDescriptor dependency = new YarnDescriptor(unquote(StringUtils.substringBefore(text, " ")),
                        unquote(StringUtils.substringAfter(text, " ").trim()));
                section.getDependencies().add(dependency);
                block.add(dependency);
            }
        }
        // a package is optional when only optionalDependencies blocks reach it
        lockFile.getDependencies().keySet().forEach(key -> key.setOptional(optional.contains(key) && !required.contains(key)));
        return lockFile;
    }

    private static YarnDescriptor descriptor(String text) {
        // The search starts at index 1 to skip the leading @ of a scoped name, so
        // "@scope/pkg@^1.0.0" splits into "@scope/pkg" and "^1.0.0".
        int at = text.indexOf('@', 1);
        return new YarnDescriptor(text.substring(0, at), text.substring(at + 1));
    }

    private static String unquote(String text) {
        // Only one quote is stripped from each end, so "\"a\"" becomes "a" and text without quotes
        // passes through unchanged.
        return StringUtils.removeEnd(StringUtils.removeStart(text, "\""), "\"");
    }
}
