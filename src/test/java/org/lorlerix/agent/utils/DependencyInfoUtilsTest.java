/*
 * Checks that buildHierarchyTreeDeduped breaks the cycle a → b → a. The root and its child stay
 * the original objects. The second meeting of a becomes a distinct copy, marked deduped, with no
 * children, which still equals a and keeps its SHA-1.
 */
package org.lorlerix.agent.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.lorlerix.agent.api.model.DependencyInfo;

public class DependencyInfoUtilsTest {

    @Test
    public void cycleEndsInDedupedCopy() {
        DependencyInfo a = new DependencyInfo("a", "a-1.tgz", "1");
        DependencyInfo b = new DependencyInfo("b", "b-1.tgz", "1");
        a.setSha1("sha-a");
        Map<String, DependencyInfo> deps = new HashMap<>();
        deps.put("a", a);
        deps.put("b", b);
        Map<String, Set<String>> children = new HashMap<>();
        children.put("a", Collections.singleton("b"));
        children.put("b", Collections.singleton("a"));

        Collection<DependencyInfo> tree = DependencyInfoUtils.buildHierarchyTreeDeduped(Collections.singleton("a"), children, deps);

        assertSame(a, tree.iterator().next());
        assertSame(b, a.getChildren().iterator().next());
        DependencyInfo copy = b.getChildren().iterator().next();
        assertTrue(copy.isDeduped());
        assertTrue(copy.getChildren().isEmpty());
        // Equality with a holds although the copy is deduped and childless.
        assertEquals(a, copy);
        assertEquals("sha-a", copy.getSha1());
    }
}
