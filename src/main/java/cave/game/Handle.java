/*
 * A Rect that carries a public integer id set at construction.
 */
package cave.game;

import cave.client.media.Rect;

public final class Handle extends Rect {
	public int id;

	public Handle(final int id) {
		this.id = id;
	}

}
