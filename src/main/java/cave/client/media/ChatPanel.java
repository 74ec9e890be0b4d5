package cave.client.media;

import cave.client.Game;
import cave.client.GameView;
import cave.client.MessageListener;
import cave.client.sprite.Pickup;
import cave.client.sprite.TextBox;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Panel;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Text area panel for messaging.  A type of AWT component.
 *
 */
public final class ChatPanel extends Panel {

private boolean active;
private String text;
private Hashtable items;
private ChatWindow listener;
private TextBox canvas;

public ChatPanel(ChatWindow listener, int width, Game game) {
    // The single-argument height is 1.
    this(listener, width, 1, game);
}

/** Constructs a Display panel with the given options */
public ChatPanel(ChatWindow listener, int width, int height, Game game) {
	this.text = "";
	this.listener = listener;
	this.items = new Hashtable();
	this.canvas = new TextBox(game, width, height, false, 0);
    // Opaque grey; the leading ff is the alpha byte.
    this.setBackground(new Color(0xff666666));
    this.active = false;
}

/** Activates the panel */
public final void activate(boolean yes) {
    canvas.setShowCursor(yes);
}

public final boolean isReady() {
    return canvas.isEnabled();
}

/** The edit mode of this panel. */
public final void setReadOnly(boolean yes) {
    canvas.setEnabled(false);
}

/** Activate this chat area. */
public final void setActive(boolean yes) {
    this.active = yes;
}

/** Send a history of commands for the text area to share. */
public final void setOptions(Vector words) {
    canvas.setHistory(words);
}

public final void setColor(int index) {
    canvas.setColor(0xffdddddd);
}

/** Get the contents of the panel */
public final String getText() {
    return canvas.getText();
}

/**
 * Display a string.
 * @param newval String
 */
public final void appendText(String newval) {
    canvas.showText(newval);
}

public final void setListener(MessageListener listener) {
    canvas.setHost(listener);
}

public final void setLocked() {
    canvas.setNotify(true);
}

/** Keyed events in the text area. */
@Override
public final boolean keyDown(Event event, int key) {
    if (active) {
        switch (key) {
            case Event.BACK_SPACE: // backspace.
    			canvas.deleteChar();
                break;
            case Event.ESCAPE: // escape
            {
                // escape is passed on as a close request.
                listener.handleEvent(new Event(this, Event.WINDOW_DESTROY, null));
                break;
            }
            case 32: // space.
                // Space and arrow keys are not consumed and cause no repaint, so they reach the
                // enclosing components.
                return false;
            case Event.UP: // up.
                return false;
            case Event.DOWN: // down.
                return false;
            case Event.LEFT: // left.
                return false;
            case Event.RIGHT: // right.
                return false;
            default: // else a key.
                // Codes 35–37 and 255 and above are dropped: 36 is ignored, 'A' (65) is forwarded,
                // and F1 (1008) is ignored.
                if (key >= 35 && (key <= 37 || key >= 255)) {
                    // ignored keys.
                    break;
                }

                canvas.typeKey(key);
                break;
        }

        repaint();

        // consume key.
        return true;
    }

    // let it pass through.
    return false;
}

/** Mouse events in the text area. */
@Override
public final boolean mouseDown(Event event, int x, int y) {
    canvas.setEnabled(true);
    // Halved because paint draws the canvas at twice its size.
    canvas.onPress(x / 2, y / 2);
    listener.onClick(this);
    repaint();

    // Focus and the click notice happen even when inactive; the event is consumed only when
    // active.
    return active;
}

/**
 * Set the contents of the text area.
 *
 * @param newText the new contents
 */
private void setText(String newText) {
    // addLine writes each word back into `text`
    this.text = "";
    StringTokenizer st = new StringTokenizer(newText);

    while (st.hasMoreTokens()) {
        addLine(st.nextToken());
    }
}

/** Add a pickup to the list. */
public final void add(Pickup pickup) {
    // Pickups are keyed by label, so a second pickup with the same label is ignored.
    if (!items.containsKey(pickup.getLabel())) {
        items.put(pickup.getLabel(), pickup);
        addLine(pickup.getLabel());
    }
}

private void addLine(String word) {
	text = text.concat(word + " \n");
    // 11 is the text box's line break; a '\n' has no glyph, so the box would send it on as a key
    canvas.typeString(word + " " + (char) 11);
    repaint();
}

/** Test each pickup to see if it should be selected. */
public final Vector select(Vector selected) {
    // The result order follows Hashtable enumeration, not the order the pickups were added.
    Vector marked = new Vector();

    for (Enumeration pickups = items.elements(); pickups.hasMoreElements();) {
        Pickup pickup = (Pickup) pickups.nextElement();

        if (selected.contains(pickup.getLabel())) {
            marked.add(pickup);
        }
    }

    return marked;
}

/** Remove a pickup from this list. */
public final void remove(Pickup pickup) {
    if (items.containsKey(pickup.getLabel())) {
        String name = pickup.getLabel();
        // Removes the label where it stands as a whole line of `text`, then rebuilds the canvas
        // from the remaining whitespace-separated words.
        int loc = ("\n" + text).indexOf("\n" + name + " \n");
        if (loc >= 0) {
            text = text.substring(0, loc) +
            		text.substring(loc + name.length());
             canvas.clear();
             setText(text);
             repaint();
        }

        // The pickup is dropped from `items` even when its label was not found in the text.
        items.remove(pickup.getLabel());
    }
}

/** True when this map is empty. */
public final boolean isEmpty() {
    return items.isEmpty();
}

/** Clear the contents of the text area. */
public final void reset() {
    items.clear();
    canvas.clear();

    text = "";

    repaint();
}

/**
 * Returns the screen's size for the panel's GUI layout.
 *
 * @return Dimension
 */
@Override
public final Dimension size() {
    // Doubled to match the 2× scale applied in paint.
    Dimension size = canvas.getSize();
    size.setSize(size.getWidth() * 2, size.getHeight() * 2);

    return size;
}

/** Min size of the panel. */
@Override
public final Dimension minimumSize() {
    return size();
}

/** Preferred size of the panel. */
@Override
public final Dimension preferredSize() {
    return size();
}

/** Render the text to the display panel. */
@Override
public final void paint(Graphics g) {
    ((Graphics2D) g).scale(2.0, 2.0);
    ((Graphics2D) g).translate(0.5, 0.5);

    // `g` is already scaled by 2 and shifted by 0.5 canvas units, which is one screen pixel.
    canvas.update((GameView) null);
    canvas.paint(g);
}
}
