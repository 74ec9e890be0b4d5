package cave.client.sprite;

import cave.client.Game;
import cave.client.GameView;
import cave.client.MessageListener;

/**
 * A class for a non-game entity.
 */
public abstract class Widget extends Sprite {
    /**
     * The listener that receives this widget's label.
     */
    protected MessageListener host;

    /**
     * The widget (if any) that is written to when this is pressed.
     */
    private Widget linked;

    /**
     * The target (if any) to set when this is triggered.
     */
    protected Sprite target;

    /**
     * Can this widget be selected?
     */
    protected boolean selectable;

    /**
     * Is this widget enabled?
     */
    protected boolean enabled;

    /**
     * The game inteface that contains this widget.
     */
    protected Game game;
    
    /**
     * Constructor with no innate ability.
     *
     * @param game The game interface containing this widget.
     */
    public Widget(int id, Game game) {
	// Every widget starts unselectable and with no host, link or target.
	this(id, game, false);
    }

    /**
     * Main constructor.
     *
     * @param game The game interface containing this widget.
     * @param selectable Not used; the widget starts unselectable.
     */
    private Widget(int id, Game game, boolean selectable) {
	super(id);
	this.game = game;
	// The selectable argument is ignored; setSelectable is the only way to enable selection.
	this.selectable = false;
    }

    /**
     * Sets the selectable mode of this widget.
     *
     * @param selectable If true, the value can be selected.
     */
    public final void setSelectable(boolean selectable) {
	this.selectable = selectable;
    }

    /**
     * Is this widget selectable?
     */
    public final boolean isSelectable() {
	return selectable;
    }

    /**
     * Sets the enabled mode of this widget.
     *
     * @param enabled If true, the widget is enabled.
     */
    public final void setEnabled(boolean enabled) {
	this.enabled = enabled;
    }

    /**
     * Is this widget enabled?
     */
    public final boolean isEnabled() {
	return enabled;
    }

    /**
     * Interface to post messages to when requested.
     *
     * @param host Interface to notify.
     */
    public final void setHost(MessageListener host) {
	this.host = host;
    }

    /**
     * Sets the widget that is linked to this one.
     *
     * @param linked To set.
     */
    public final void setLinked(Widget linked) {
	this.linked = linked;
    }

    /**
     * Retrieves the target (if any).
     */
    public final Sprite getTarget() { 
	return target;
    }

    /**
     * Posts this widget's label to the host.
     */
    public final void submit() {
	// setHost must be called first, since host is null until then.
	host.onMessage(getLabel());
    }

    /** {@inheritDoc} */
    @Override
    public final boolean onMouseDown(int x, int y) {
	// Nothing happens unless the base sprite reports the press as a hit.
	if(super.onMouseDown(x, y)) {
	    //links an existing  window
	    if(linked != null) {
		// write runs before target is reassigned, because ColorPicker.write compares its old
		// target with the new one to unflip the previous lever.
		linked.write(this);
		linked.target = this;
	    }

	    // Only selectable widgets are registered with the game.
	    if(selectable) game.addComponent(this);
	    onPress(x, y);

	    return true;
	}

	return false;
    }

    /** {@inheritDoc} */
    @Override
    public final boolean onMouseDrag(int x, int y) {
	// The widget sees the motion before the base sprite handles it.
	onMove(x, y);
	return super.onMouseDrag(x, y);
    }

    /** {@inheritDoc} */
    @Override
    public final boolean onMouseUp(int x, int y) {
	// The base result is dropped; only contains decides what is returned.
	super.onMouseUp(x, y);
	if(contains(x, y))
	    return true;

	return false;
    }

    /** {@inheritDoc} */
    @Override
    public void update(GameView view) { }

    //-------------------------------------------------- ABSTRACT METHODS

    /**
     * Retrieves the label of the widget.
     */
    public abstract String getLabel();

    /**
     * Presses this widget at a point.
     *
     * @param x The x-coordinate.
     * @param y The y-coordinate.
     */
    public abstract void onPress(int x, int y);

    /**
     * Moves this widget.
     *
     * @param x The x-coordinate.
     * @param y The y-coordinate.
     */
    public abstract void onMove(int x, int y);

    /**
     * Types a key into this widget.
     *
     * @param key The key code.
     */
    public abstract void typeKey(int key);

    /**
     * Writes this widget to the target sprite.
     *
     * @param widget The recipient.
     */
    public abstract void write(Sprite widget);

    /**
     * Deletes the last character typed into this widget.
     */
    public abstract void deleteChar();

    /**
     * Clears this widget.
     */
    public abstract void clear();

    /** {@inheritDoc} */
    @Override
    public final void setPosition(int x, int y) {
	// Only the screen position changes, and widgets never move on their own because update is
	// empty.
	this.x = x;
	this.y = y;
    }
}
