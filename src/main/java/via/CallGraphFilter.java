package via;

/**
 * Which call edges the path search follows.
 */
public class CallGraphFilter {

    private static final String FAKE_ROOT = "fakeRoot";
    private static final String FILE_NODE = "nodejsModule";

    /**
     * @return false for an edge back into FakeRoot
     */
    public static boolean matchesCallEdge(CallNode caller, CallEdge call) {
        // Drops the whole edge when any one of its targets is FakeRoot.
        return !caller.getTargets(call).stream().anyMatch(CallGraphFilter::isFakeRoot);
    }

    /**
     * @return true for FakeRoot and the file nodes
     */
    public static boolean isEntryNode(CallNode node) {
        return isFakeRoot(node) || FILE_NODE.equals(node.getMethod().getName());
    }

    /**
     * Keeps no state, so calling it has no effect.
     */
    public static void markVisited(CallNode node, CallEdge call) {
        // nothing is kept
    }

    private static boolean isFakeRoot(CallNode node) {
        // The null file tells FakeRoot apart from a real function that is also named fakeRoot.
        return node.getMethod().getFile() == null && FAKE_ROOT.equals(node.getMethod().getName());
    }
}
