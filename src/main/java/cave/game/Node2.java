package cave.game;

/** a node of a doubly-linked list of handles. */

public final class Node2 {
	public Handle item;
	public Node2 next, prev;

	/**
	 * Holds one Handle. next and prev stay null until linked.
	 */
	public Node2(final Handle item) {
		this.item = item;
	}
}
