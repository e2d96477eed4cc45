package oracle.rat.tfa.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A directed graph, e.g. the blackout hierarchy (parent type -> child types). */
public class Graph<T> {

	private final Map<T, List<T>> children = new LinkedHashMap<T, List<T>>();

	public synchronized void addEgde(T src, T dest) {
		List<T> list = children.get(src);
		if (list == null) {
			list = new ArrayList<T>();
			children.put(src, list);
		}
		if (!list.contains(dest)) {
			list.add(dest);
		}
	}

	/** The direct children of a node, or null if it has none. */
	public synchronized List<T> getChildren(T node) {
		List<T> list = children.get(node);
		return list == null ? null : new ArrayList<T>(list);
	}

	/** True if child is node itself or can be reached from node. */
	public synchronized boolean isAChild(T node, T child) {
		Set<T> visited = new HashSet<T>();
		List<T> stack = new ArrayList<T>();
		stack.add(node);
		while (!stack.isEmpty()) {
			T current = stack.remove(stack.size() - 1);
			if (current.equals(child)) {
				return true;
			}
			if (visited.add(current) && children.containsKey(current)) {
				stack.addAll(children.get(current));
			}
		}
		return false;
	}
}
