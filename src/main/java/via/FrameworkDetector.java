package via;

import java.util.regex.Pattern;

public final class FrameworkDetector {

    /**
     * Accepts either slash kind, e.g. /usr/lib/python3/site-packages/flask/app.py matches, but a
     * folder named flaskr does not.
     */
    private static final Pattern FRAMEWORK = Pattern.compile("[/\\\\](site|dist)-packages[/\\\\](django|flask|fastapi)[/\\\\]");

    private FrameworkDetector() {
    }

    /**
     * @return true for a file of an installed web framework (django, flask, fastapi)
     */
    public static boolean isFramework(String path) {
        return FRAMEWORK.matcher(path).find();
    }
}
