package au.jalrara.ontoserver.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Closure and reduction of a hierarchy given as a set of parents per node. Both end on cyclic
 * input, where a node becomes its own ancestor, and leave it to the caller to refuse.
 */
public class GraphUtils {

  /**
   * Adds every ancestor of each node into the node's own parent set, in place.
   */
  public static <T> void transitiveClosure(Collection<T> nodes, Function<T, Set<T>> parents) {
    // A closed node's set already holds all of its ancestors, so it needs no further walk.
    Set<T> closed = new HashSet<>();
    // For example, C→{B}, B→{A}, A→{} close to C→{A,B} and B→{A}; in a cycle a node lands in its
    // own set.
    for (T node : nodes) {
      Set<T> ancestors = parents.apply(node);
      // A parent is queued only when first added to found, so each ancestor is walked once and a
      // cycle ends the walk.
      Set<T> found = new HashSet<>(ancestors);
      Deque<T> todo = new ArrayDeque<>(ancestors);
      while (!todo.isEmpty()) {
        T next = todo.pop();
        // A closed node's set is already complete, so its ancestors are taken whole without
        // walking past it.
        if (closed.contains(next)) {
          found.addAll(parents.apply(next));
          continue;
        }
        for (T parent : parents.apply(next)) {
          if (found.add(parent)) {
            todo.push(parent);
          }
        }
      }
      // found is kept apart from ancestors because in a cycle the walk may iterate the node's own
      // set, which must not change while iterated.
      ancestors.addAll(found);
      closed.add(node);
    }
  }

  /**
   * Given each node's full set of ancestors, returns each node's direct parents: the ancestors
   * that are not also an ancestor of another of its ancestors.
   */
  public static <T> Map<T, Set<T>> transitiveReduction(Collection<T> nodes, Function<T, Set<T>> ancestors) {
    Map<T, Set<T>> direct = new HashMap<>();
    // The function may add nodes to the caller's collection, so a copy is walked.
    for (T node : new ArrayList<>(nodes)) {
      // Removing every ancestor's ancestors leaves the direct parents: C with {A,B}, where B has
      // {A}, keeps {B}.
      Set<T> parents = new HashSet<>(ancestors.apply(node));
      // The loop iterates the function's set while removals go to the copy, so removing does not
      // disturb the iteration.
      for (T ancestor : ancestors.apply(node)) {
        parents.removeAll(ancestors.apply(ancestor));
      }
      direct.put(node, parents);
    }
    return direct;
  }
}
