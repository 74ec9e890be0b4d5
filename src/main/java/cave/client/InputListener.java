package cave.client;

/**
 * Callbacks for button, axis and pov events, each given an index.
 */
public abstract interface InputListener {

    public abstract boolean onButtonEvent(int index, int state);

    public abstract boolean onAxisEvent(int index, int type);

    public abstract boolean onPovEvent(int index, int type);
}
