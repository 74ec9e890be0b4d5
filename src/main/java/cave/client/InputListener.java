package cave.client;

/**
 * Callbacks for mouse presses, drags and releases, each given the point.
 */
public abstract interface InputListener {

    public abstract boolean onMouseDown(int x, int y);

    public abstract boolean onMouseDrag(int x, int y);

    public abstract boolean onMouseUp(int x, int y);
}
