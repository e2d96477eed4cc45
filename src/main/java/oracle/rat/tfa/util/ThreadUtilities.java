/*
 * Finds a live thread group by name by climbing to the root group and then searching the root and
 * all its descendants.
 */
package oracle.rat.tfa.util;

public class ThreadUtilities {

	/** Returns the live thread group with the given name, or null. */
	public static ThreadGroup getThreadGroup(String name) {
		ThreadGroup root = Thread.currentThread().getThreadGroup();
		while (root.getParent() != null) {
			root = root.getParent();
		}
		if (name.equals(root.getName())) {
			return root;
		}
		ThreadGroup[] groups = new ThreadGroup[root.activeGroupCount() + 16];
		int count;
		// A full array may have missed groups, so it doubles until one slot stays empty.
		while ((count = root.enumerate(groups, true)) == groups.length) {
			groups = new ThreadGroup[groups.length * 2];
		}
		for (int i = 0; i < count; i++) {
			if (name.equals(groups[i].getName())) {
				return groups[i];
			}
		}
		return null;
	}
}
