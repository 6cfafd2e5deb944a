/*
 * Collects parser diagnostics as strings of the form "file: level@line: message" in a set, so
 * repeats collapse and the column is dropped. report records the diagnostic and returns null.
 */
package via;

import java.util.HashSet;
import java.util.Set;

final class ErrorCollector implements ErrorListener {
    Set<String> messages = new HashSet<>();

    @Override
    public final void record(final String filename, final String level, final int lineno, final String message, final int columnno) {
        messages.add(filename + ": " + level + "@" + lineno + ": " + message);
    }

    @Override
    public final ErrorResult report(String filename, String level, int lineno, String message, int columnno) {
        this.record(filename, level, lineno, message, columnno);
        return null;
    }
}
