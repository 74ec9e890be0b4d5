/*
 * Runs the game client as an applet. init builds the login widgets on the GameView, and start
 * launches a thread whose run loads the asset files, creates and starts the ServerConnection, then
 * repaints in a loop. Keyboard events go either to the focused widget or to the connection as
 * direction codes. Mouse events go to the registered components, and submitting the form reaches
 * onMessage, which gathers the fields and calls login. The statics focused, scale and the
 * held-arrow flags are shared with other classes. main either encodes a resource file or opens the
 * game in its own window.
 */
package cave.client;

import cave.asset.AssetException;
import cave.asset.AssetLoader;
import cave.asset.AttributeMap;
import cave.asset.GzipAssetLoader;
import cave.asset.SimpleAssetLoader;
import cave.client.media.AppletHost;
import cave.client.media.SoundPlayer;
import cave.client.sprite.ColorPicker;
import cave.client.sprite.Lever;
import cave.client.sprite.NamedCharacter;
import cave.client.sprite.TextBox;
import cave.client.sprite.Widget;

import java.applet.Applet;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class Game extends Applet implements MessageListener, Runnable {
    public static int mode = 0;
    /**
     * Zoom from window pixels to the 240 by 240 logical space. The mouse handlers divide by it,
     * and main may replace it with the value of the "scale" system property.
     */
    public static int scale = 4;
    /** Height of a bar below the map; there is none, so the bottom edge mirrors the right one. */
    public static int bottomMargin = 0;
    private static AppletHost frame;

    static Game instance;
    private static Hashtable imageCache;
    /**
     * Direction codes as sent by this class: 1 to 4 come from the up, down, left and right arrows,
     * 5 is sent when the active arrow is released, and 8 and 9 come from other keys and
     * requestStateSync.
     */
    private byte direction = 5, pendingDirection = 5;
    /**
     * frameDelay is the sleep in ms between repaints in run, kept within 10..100 by adjustFps.
     * idCounter hands out widget ids through nextId and is counted back down by resetScreen.
     */
    private int frameDelay, idCounter;
    /**
     * formShown keeps showLoginForm from adding its rows twice. connected gates the login call in
     * onMessage and the cleanup in stop.
     */
    private boolean formShown, connected, paused;

    /**
     * The held flags stop key auto-repeat from resending a direction. They also let updateKeys
     * fall back to an arrow that is still held after another one is released.
     */
    public static boolean upHeld, downHeld, leftHeld, rightHeld;
    private static boolean spaceHeld;
    private boolean initialized = false;
    /**
     * Mouse targets in insertion order; the first one that returns true consumes the event.
     * onMessage and focusNextField also scan this list, skipping entries that are not a Widget or
     * a TextBox.
     */
    private Vector components;
    private ServerConnection client;
    private GameView screen;
    private Thread thread;
    private boolean running;
    /**
     * The widget that receives typed keys. setFocus keeps at most one widget enabled through it.
     */
    public static Widget focused;
    private TextBox nameField, passField;
    private static String license = "Hero engine asset license 2024: Do not use assets outside of the Hero engine. You need a Hero engine source/commercial license to redistribute these as part of modifications to the Hero engine. Do not redistribute assets without scrambling with this text.";
    private Random random = new Random();
    static {
        "studio.example".getBytes();
        "studio-shop.example".getBytes();
        "Jane Doe, John Roe and Sample Audio Co".getBytes();
    }
    public static byte[] licenseBytes = license.getBytes();

    @Override
    public void init() {
        // init runs before start, so the view and its widgets exist before the run thread first
        // repaints.
        frameDelay = 20;
        idCounter = 0;
        formShown = false;
        paused = false;
        components = new Vector();
        imageCache = new Hashtable();
        // loadGlyphs blocks on every cropped glyph through awaitImage, so init returns only after
        // the whole font is ready.
        BitmapFont.loadGlyphs(this);
        screen = new GameView(this);
        // Labels are only added to the screen. The fields and the go button also join components,
        // so they receive mouse events and onMessage can find them.
        TextBox nameLabel = new TextBox(this, 50);
        nameLabel.showText("name");
        nameLabel.setPosition(20, 40);
        screen.addActor(nameLabel);
        nameField = new TextBox(this, 50);
        nameField.setHost(this);
        nameField.setPosition(75, 40);
        nameField.setShowCursor(true);
        nameField.showText("");
        addComponent(nameField);
        screen.addActor(nameField);
        setFocus(nameField);
        TextBox passLabel = new TextBox(this, 50);
        passLabel.showText("pass");
        passLabel.setPosition(20, 60);
        screen.addActor(passLabel);
        passField = new TextBox(this, 50);
        passField.setHost(this);
        passField.setPosition(75, 60);
        passField.setShowCursor(true);
        passField.setFixedChar('.');
        passField.showText("");
        addComponent(passField);
        screen.addActor(passField);
        TextBox goButton = new TextBox(this, 28);
        goButton.setColor(0xfff83800);
        goButton.setHost(this);
        goButton.setPosition(134, 60);
        goButton.setSelectable(false);
        goButton.showText("go");
        goButton.setNotify(true);
        addComponent(goButton);
        screen.addActor(goButton);
        paused = false;

        // With traversal keys disabled, TAB arrives in keyDown instead of moving AWT focus. The
        // catch lets init finish on runtimes that lack these methods.
        try {
            setFocusTraversalKeysEnabled(false);
            getFocusCycleRootAncestor().setFocusTraversalKeysEnabled(false);
        } catch (NoSuchMethodError err) {
            err.printStackTrace();
        }
    }

    /**
     * Three JoypadReader objects are made for indices 0, 1 and 2, but startControllers is called
     * only on the first.
     */
    public Game() {
        JoypadReader firstReader = new JoypadReader(0, this);
        new JoypadReader(1, this);
        new JoypadReader(2, this);
        firstReader.startControllers();
    }

    /**
     * The status text and the focus request run on every call. The e-mail, character and color
     * rows are built only on the first call.
     */
    public final void showLoginForm() {
        screen.showStatus("enter e-mail (itch.io)");
        if (!formShown) {
            TextBox itchLabel;
            (itchLabel = new TextBox(this, 50)).setColor(0xffa17d46);
            itchLabel.showText("itch.io");

            itchLabel.setPosition(20, 80);

            this.screen.addActor(itchLabel);

            TextBox mailLabel;
            (mailLabel = new TextBox(this, 50)).setColor(0xffa17d46);
            mailLabel.showText("e-mail");
            mailLabel.setPosition(20, 90);
            this.screen.addActor(mailLabel);

            final TextBox email;
            (email = new TextBox(this, 80, 3, false)).setHost(this);
            email.setPosition(75, 80);
            email.setShowCursor(true);
            this.addComponent(email);
            this.screen.addActor(email);

            setFocus(email);
            TextBox characterLabel;
            (characterLabel = new TextBox(this, 50)).setColor(0xffa17d46);
            characterLabel.showText("char.");
            characterLabel.setPosition(20, 117);
            this.screen.addActor(characterLabel);

            final Lever wizard;
            (wizard = new Lever(this, "character/wizard")).setHost(this);
            wizard.setValue(10);
            wizard.setPosition(75, 116);
            this.addComponent(wizard);
            this.screen.addActor(wizard);

            final Lever sorceress;
            (sorceress = new Lever(this, "character/sorceress")).setHost(this);
            sorceress.setValue(11);
            sorceress.setPosition(96, 116);
            this.addComponent(sorceress);
            this.screen.addActor(sorceress);

            TextBox colorLabel;
            (colorLabel = new TextBox(this, 50)).setColor(0xffa17d46);
            colorLabel.showText("color");
            colorLabel.setPosition(20, 140);
            this.screen.addActor(colorLabel);

            final ColorPicker picker;
            (picker = new ColorPicker(this, 80, 20)).setHost(this);
            picker.setPosition(75, 137);
            this.addComponent(picker);
            this.screen.addActor(picker);

            // Both levers link to the same picker, so onMessage can reach the chosen lever through
            // the picker's getTarget.
            wizard.setLinked(picker);
            sorceress.setLinked(picker);
            this.formShown = true;
        }
        this.requestFocus();
    }

    /**
     * Removes the actors with ids from idCounter down to 0 and drops each returned actor from
     * components. After three nextId calls, for example, ids 3, 2, 1 and 0 are removed. Ids then
     * restart at 0, and the status panel is enabled and registered again as an input target.
     */
    public final void resetScreen() {
        while (this.idCounter >= 0) {
            components.remove(this.screen.removeActor(Integer.valueOf(this.idCounter)));
            this.idCounter--;
        }

        idCounter = 0;
        Widget statusBar = screen.getStatusPanel();
        statusBar.setEnabled(true);
        this.addComponent(statusBar);
        nameField.clear();
        passField.clear();
    }

    /**
     * Post-increment, so the first call returns 0, the next 1, and so on.
     */
    public final int nextId() {
        return idCounter++;
    }

    /** GifSaver writes every frame with a 20 ms delay, so frames are drawn at that pace. */
    public final void prepareRecording() {
        frameDelay = 20;
    }

    public final ServerConnection getClient() {
        return client;
    }

    /**
     * Connection outcome callback. On success the view is started with an "enter name" prompt; on
     * failure a red error is shown and connected stays false.
     */
    public final void onConnectResult(boolean success) {
        connected = success;
        if (success) {
            screen.showStatusQuiet("enter name", false);
            screen.start();
        } else {
            screen.showError("connection refused", 0xffaa0000);
        }
    }

    @Override
    public void start() {
        // The running check keeps a second call from starting a second loop thread.
        if (!running) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    @Override
    public void stop() {
        if (running) {
            running = false;
        }
        // The connection's loop ends here; the socket stays open for destroy, which sends the
        // room map before it disconnects.
        if (connected) {
            client.stop();
            screen.stop();
            screen.hidePalette();
        }
    }

    public final void playSound(String fileName) {
        // loadSoundClip returns null when reading fails, so nothing plays in that case.
        SoundPlayer player = loadSoundClip();
        if (player != null) {
        	player.playAt(0, 0);
        }
    }
    
    /**
     * The cache key joins name, "_" and lifeCycle, so "door" with 2 gives "door_2". The attribute
     * "_2" in that name's map holds the base64 image. A missing attribute returns null without
     * caching, so the next call looks it up again. imageCache is created in init, so this must not
     * run before init.
     */
    public static Image getSprite(String name, int lifeCycle) {
    	if (imageCache.containsKey(name + "_" + lifeCycle)) {
    		return (Image) imageCache.get(name + "_" + lifeCycle);
    	}
        BufferedImage image = null;
        try {
	        AttributeMap nodes = GzipAssetLoader.entries.getMap(name);
	        String src = nodes.getString("_" + lifeCycle);
	        if (src == null) {
	        	return null;
	        }
			image = ImageIO.read(new ByteArrayInputStream(decodeBase64(src)));
	
	        imageCache.put(name + "_" + lifeCycle, image);
        } catch(IOException exc) {
        	exc.printStackTrace();
        }

        return image;
    }
    
    public final Image loadMedia(String name) {
        if (imageCache.containsKey(name)) {
            return (Image) imageCache.get(name);
        }

        // Images are resolved on the classpath under /media/game/. The result, loaded or not, is
        // cached under the bare name, so later calls skip both the lookup and the wait.
        String file = "/media/game/" + name;
        Image image = null;

        URL url = getClass().getResource(file);
        if (url != null) {
            image = getImage(url);
        }

        awaitImage(image);
        imageCache.put(name, image);

        return image;
    }

    /**
     * Blocks the calling thread until the image finishes loading, using a new tracker for each
     * call. If interrupted, it prints the trace and returns the image anyway, which may not be
     * fully loaded.
     */
    public final Image awaitImage(Image image) {
        MediaTracker tracker = new MediaTracker(this);
        tracker.addImage(image, 0);

        try {
            tracker.waitForID(0);
        } catch (InterruptedException exc) {
            exc.printStackTrace();
        }

        return image;
    }

    private static final char[] base64Alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
            .toCharArray();
    /**
     * Reverse table from an ASCII code to its 6-bit value. Characters outside the alphabet, '='
     * included, stay 0.
     */
    private static int[] base64Index = new int[128];
    static {
        for (int i = 0; i < base64Alphabet.length; i++)
            base64Index[base64Alphabet[i]] = i;
    }

    /**
     * The output length is 3 bytes per 4 characters minus the padding. For example, 8 characters
     * ending in "==" give 6 - 2 = 4 bytes: the first group writes 3 bytes, the second writes 1,
     * and the method returns before the padding is read. The input length must be a multiple of 4
     * and every character below 128, or an index goes out of range.
     */
    public static byte[] decodeBase64(String base64Encoded) {
        int pad = base64Encoded.endsWith("==") ? 2 : base64Encoded.endsWith(
                "=") ? 1 : 0; // number of padding characters at the end
        byte[] ret = new byte[base64Encoded.length() * 3 / 4 - pad]; // every 4 input characters
                                                                     // decode to 3 bytes
        int inc = 0, opp = 0; // position in the input string and in the
                              // output buffer
        while (inc < base64Encoded.length()) {
            int ch = base64Index[base64Encoded.charAt(inc++)];
            int ch1 = base64Index[base64Encoded.charAt(inc++)];
            // Joins the 6 bits of the first character with the top 2 bits of the second. The byte
            // cast drops the higher bits that the shift carries.
            ret[opp++] = (byte) ((ch << 2) | (ch1 >> 4)); // first byte
            if (opp >= ret.length) // output buffer is full
                return ret;
            ch = base64Index[base64Encoded.charAt(inc++)];
            // The low 4 bits of the second character become the high nibble once the cast drops
            // everything above 8 bits, and the third character supplies the low nibble.
            ret[opp++] = (byte) ((ch1 << 4) | (ch >> 2)); // second byte
            if (opp >= ret.length)
                return ret;
            ch1 = base64Index[base64Encoded.charAt(inc++)];
            ret[opp++] = (byte) ((ch << 6) | ch1); // third byte
        }
        return ret;
    }

    /**
     * Reads a fixed resource through DecodingInputStream and then GZIPInputStream. This pairs with
     * main, which writes .hz files by passing gzip bytes through EncodingOutputStream. Any
     * Exception or Error while opening gives null.
     */
    private SoundPlayer loadSoundClip() {
        try {
        	random.nextInt(3);
        	String path = "/sound/dirt_1.hz";
            System.out.println(path);
            
			return new SoundPlayer(new GZIPInputStream(new DecodingInputStream(new BufferedInputStream(Game.class.getResourceAsStream(path)))));
        } catch (Exception exc) {
            exc.printStackTrace();
            return null;
        } catch(Error err) {
        	err.printStackTrace();
        	return null;
        }
    }
    
    

    @Override
    public final void onMessage(String field) {
        String username = null, pass = null;
        Widget picker = null;
        String mail = null;
        Enumeration widgets = components.elements();
        while (widgets.hasMoreElements()) {
            Object next = widgets.nextElement();
            // The view joins the components once the palette has opened; it holds no field.
            if (!(next instanceof Widget)) {
                continue;
            }
            Widget widget;
            switch ((widget = (Widget) next).getUid()) {
                case 2:
                    username = widget.getLabel();
                    break;
                case 4:
                    pass = widget.getLabel();
                    break;
                case 8:
                    mail = widget.getLabel();
                    break;
                // Falls through into default, which only breaks.
                case 13:
                    picker = widget;
                default:
                    break;
            }
        }

        try {
            int color = 0, character = 0;
            if (picker != null) {
                color = Integer.parseInt(picker.getLabel());
                Widget lever = (Widget) picker.getTarget();
                if (lever != null) {
                    character = Integer.parseInt(lever.getLabel());
                }
            }

            if (client != null && connected) {
                client.login(username, pass, mail, character, color);
            }
        } catch (IOException exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Moves focus to the next selectable TextBox after the focused one, in components order, and
     * wraps to the first TextBox if none after it accepts. For example, with name, pass and a
     * non-selectable go box, TAB on pass skips go and lands on name. If the focused widget is not
     * a listed TextBox, nothing changes.
     */
    private void focusNextField() {
        Enumeration widgets = components.elements();
        Widget first = null;
        boolean takeNext = false;
        while (widgets.hasMoreElements()) {
            Object widget = widgets.nextElement();
            if (widget instanceof TextBox) {
                TextBox box = (TextBox) widget;
                if (first == null) {
                    first = box;
                }
                if (takeNext && setFocus(box)) {
                    return;
                }

                if (box.equals(focused)) {
                    takeNext = true;
                }
            }
        }
        if (takeNext) {
            setFocus(first);
        }
    }

    /**
     * Duplicates are ignored, so resetScreen can register the status panel again without creating
     * a second entry.
     */
    public final void addComponent(InputListener comp) {
        if (!components.contains(comp)) {
            components.addElement(comp);
        }
    }

    /**
     * Non-selectable widgets are refused and focus stays where it was; the return value says
     * whether focus moved. The old widget is disabled before the new one is enabled.
     */
    public static boolean setFocus(Widget w) {
        if (w.isSelectable()) {
            if (focused != null) {
                focused.setEnabled(false);
            }
            focused = w;
            w.setEnabled(true);
            return true;
        }
        return false;
    }

    public final boolean isRunning() {
        return running;
    }

    /**
     * Changes the delay by 1 ms per key press, only once logged in. Shown fps is 1000 / delay: 20
     * gives 50.0, 10 gives 100.0, 100 gives 10.0.
     */
    private void adjustFps(boolean faster) {
        if (this.client.isLoggedIn()) {
            frameDelay += faster ? -1 : 1;
            if (frameDelay < 10) {
                frameDelay = 10;
            }
            if (frameDelay > 100) {
                frameDelay = 100;
            }
            this.screen.showTimedStatus("fps " + (1000F / frameDelay),
                    false, 0, 100);
        }
    }

    @Override
    public void destroy() {
        // The save is sent before the disconnect. If sending fails, the connection is still
        // disconnected.
        if (client != null) {
            try {
                client.sendSave();
                client.disconnect();
            } catch (IOException exc) {
                client.disconnect();
                return;
            }
        }
    }

    public final void refreshUi() {
        this.screen.hidePalette();
    }

    @Override
    public boolean keyDown(Event e, int key) {
        onKeyDown(key);
        return true;
    }

    @Override
    public boolean keyUp(Event e, int key) {
        onKeyUp(key);
        return true;
    }

    public final void onKeyDown(int key) {
        // Keys are dropped until a widget has focus and a connection exists. A key code equal to
        // the current direction is also ignored.
        if (key == direction || focused == null || client == null) {
            return;
        }
        
        try {
            // 32 is space; 43 and 45 are '+' and '-'.
            switch (key) {
                // BACK_SPACE, ENTER and the default branch edit the focused widget. The other keys
                // either act on the connection or the view, or end the program.
                case Event.BACK_SPACE:
                    focused.deleteChar();
                    break;
                // After login, TAB sends direction code 8 like HOME does. Before login it cycles
                // through the form fields.
                case Event.TAB:
                    if (client.isLoggedIn()) {
                        client.sendDirection((byte) 8);
                    } else {
                        focusNextField();
                    }
                    break;
                case Event.ENTER:
                    
                	focused.submit();
                    break;
                case Event.ESCAPE:
                    System.exit(0);
                    break;
                // The palette toggles once per press; spaceHeld is cleared only in onKeyUp, so
                // auto-repeat does not toggle it again.
                case 32:
                    if (!spaceHeld) {
                        spaceHeld = true;
                        this.screen.togglePalette();
                    }
                    break;
                case 43:
                    adjustFps(true);
                    break;
                case 45:
                    adjustFps(false);
                    break;
                case 65535:
                    focused.typeKey(64);
                    break;
                case Event.HOME:
                    client.sendDirection((byte) 8);
                    break;
                case Event.END:
                    client.sendRelease();
                    break;
                // Auto-repeat is ignored through the held flag. A new arrow pressed while another
                // is held takes over the direction at once.
                case Event.UP:
                    if (!upHeld) {
                        upHeld = true;
                        if (direction != 1) {
                            setDirection((byte) 1);
                        }
                    }
                    break;
                case Event.DOWN:
                    if (!downHeld) {
                        downHeld = true;
                        if (direction != 2) {
                            setDirection((byte) 2);
                        }
                    }
                    break;
                case Event.LEFT:
                    if (!leftHeld) {
                        leftHeld = true;
                        if (direction != 3) {
                            setDirection((byte) 3);
                        }
                    }
                    break;
                case Event.RIGHT:
                    if (!rightHeld) {
                        rightHeld = true;
                        if (direction != 4) {
                            setDirection((byte) 4);
                        }
                    }
                    break;
                case Event.F1:
                    this.screen.refreshEntities();
                    break;
                case Event.F2:
                    client.sendRelease();
                    break;
                default:
                    // other keys are typed into the focused widget, except 35-37 and 255 upwards
                    if (key >= 35 && key <= 37 || key >= 255) {
                        return;
                    }
                    focused.typeKey(key);
            }
        } catch (IOException exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Releasing the arrow that set the current direction sends 5 even when 5 is already current.
     * updateKeys then restores any arrow still held. For example, holding left and then up gives 3
     * then 1. Releasing up sends 5, and updateKeys then sets 3 again because left is still held.
     */
    public final void onKeyUp(int key) {
        switch (key) {
            case 32:
                if (spaceHeld) {
                    spaceHeld = false;
                }
                break;
            case Event.UP:
                upHeld = false;
                if (direction == 1) {
                    sendDirection((byte) 5);
                }
                break;
            case Event.DOWN:
                downHeld = false;
                if (direction == 2) {
                    sendDirection((byte) 5);
                }
                break;
            case Event.LEFT:
                leftHeld = false;
                if (direction == 3) {
                    sendDirection((byte) 5);
                }
                break;
            case Event.RIGHT:
                rightHeld = false;
                if (direction == 4) {
                    sendDirection((byte) 5);
                }
        }
        updateKeys();
    }

    private void updateKeys() {
        try {
            // Fixed priority regardless of press order: up, then down, then left, then right.
            // During a room change setDirection drops the update.
            if (upHeld) {
                setDirection((byte) 1);
                return;
            }
            if (downHeld) {
                setDirection((byte) 2);
                return;
            }
            if (leftHeld) {
                setDirection((byte) 3);
                return;
            }
            if (rightHeld) {
                setDirection((byte) 4);
                return;
            }
        } catch (IOException exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Sends a direction only when it differs from the current one and the screen is not moving. It
     * also resets pendingDirection to 5.
     */
    private void setDirection(byte newDirection) throws IOException {
        if (direction == newDirection || this.screen.changingRoom) {
            return;
        }
        direction = newDirection;
        pendingDirection = 5;

        if (client != null) {
            client.sendDirection(direction);
        }
    }

    /**
     * Sends 9 unless the player's action is 5. sendDirection also stores 9 as the current
     * direction, so the next arrow press differs from it and is sent.
     */
    public final void requestStateSync() {
        NamedCharacter player = this.screen.getPlayer();
        if (player.action != 5) {
            this.sendDirection((byte) 9);
        }
    }

    /**
     * Unlike setDirection, this sends even when the value is unchanged; it is skipped only while the
     * screen is moving.
     */
    private void sendDirection(byte newDirection) {
        try {
            if (!this.screen.changingRoom) {
                this.direction = newDirection;

                if (client != null) {
                    client.sendDirection(this.direction);
                }
            }
        } catch (IOException exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Window pixels are divided by scale, with truncation, before dispatch. At scale 4 a click at
     * 101,60 becomes 25,15.
     */
    @Override
    public boolean mouseDown(Event e, int x, int y) {
        Enumeration widgets = components.elements();
        x /= Game.scale;
        y /= Game.scale;
        while (widgets.hasMoreElements()) {
            if (((InputListener) widgets.nextElement()).onMouseDown(x, y)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseDrag(Event e, int x, int y) {
        Enumeration widgets = components.elements();
        x /= Game.scale;
        y /= Game.scale;
        while (widgets.hasMoreElements()) {
            if (((InputListener) widgets.nextElement()).onMouseDrag(x, y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same dispatch as mouseDown and mouseDrag: the first component that returns true stops the
     * scan.
     */
    @Override
    public boolean mouseUp(Event e, int x, int y) {
        Enumeration widgets = components.elements();
        x /= Game.scale;
        y /= Game.scale;
        while (widgets.hasMoreElements()) {
            if (((InputListener) widgets.nextElement()).onMouseUp(x, y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Overriding update skips AWT's default clear to the background color, so each frame is drawn
     * straight over the last.
     */
    @Override
    public void update(Graphics g) {
        this.paint(g);
    }

    @Override
    public void paint(Graphics g) {
        if (this.screen != null) {
            this.screen.paint(g);
        }
    }

    /**
     * With an argument, reads res/<name>.gz, passes its bytes through EncodingOutputStream and
     * writes res/<name>.hz. Without one, it opens the game in an AppletHost window that is 240
     * logical pixels times scale on each side, so 960 by 960 at scale 4.
     */
    public static void main(String[] args) {
        System.out.println(args.length);
        if (args.length > 0) {
            try {
                String name = args[0];
                File file = new File("res/" + name + ".gz");
                ByteArrayOutputStream out;
                EncodingOutputStream encoder = new EncodingOutputStream(out = new ByteArrayOutputStream());
                FileInputStream in = new FileInputStream(file);
                byte[] bytes = new byte[(int)file.length()];
                // A single read can return fewer bytes than the file length; that case is only
                // printed, and the whole buffer is still encoded.
                int read = in.read(bytes);
                
                System.out.println("Size " + read + " " + bytes.length);
                if(read != bytes.length) {
                	System.out.println("Wrong size! " + read + " " + bytes.length);
                }
    			encoder.write(bytes);
                
    	        byte[] array = out.toByteArray();
    	        file = new File("res/" + name + ".hz");
    			new FileOutputStream(file).write(array);
            } 
            catch (Exception exc) {
                exc.printStackTrace();
            }
        } else {
        	UIManager.put("swing.boldMetal", Boolean.FALSE);
        	JFrame.setDefaultLookAndFeelDecorated(true);
        	JDialog.setDefaultLookAndFeelDecorated(true);
            String contextScale = System.getProperty("scale");
            if (contextScale != null) {
                Game.scale = Integer.parseInt(contextScale);
            }
            // screenSize is set before the instance exists, so the size overrides below return it
            // from the start.
            screenSize = new Dimension(240 * Game.scale, 240 * Game.scale);
            instance = new Game();
            frame = new AppletHost(Game.instance, "Hero");
            frame.setIconImage(Game.instance.loadIcon("/dark32.png").getImage());
            instance.requestFocus();
            SwingUtilities.updateComponentTreeUI(frame);
        }
    }

    /**
     * available() is taken as the byte count. Null is returned when nothing is readable or reading
     * throws.
     */
    private ImageIcon loadIcon(String url) {
        ImageIcon icon = null;
        try {
            BufferedInputStream in = new BufferedInputStream(
                    getClass().getResourceAsStream(url));
            if (in.available() > 0) {
                byte[] bytes = new byte[in.available()];
                in.read(bytes);
                icon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(
                        bytes));
            }
        } catch (IOException exc) {
            exc.printStackTrace();
        }
        return icon;
    }

    private static Dimension screenSize;

    /**
     * Until main sets screenSize, the AWT default sizes are used; this applies to minimumSize and
     * preferredSize as well.
     */
    @Override
    public Dimension size() {
        if (screenSize == null) {
            return super.size();
        }
        return screenSize;
    }

    @Override
    public Dimension minimumSize() {
        if (screenSize == null) {
            return super.minimumSize();
        }
        return screenSize;
    }

    @Override
    public Dimension preferredSize() {
        if (screenSize == null) {
            return super.preferredSize();
        }
        return screenSize;
    }

    /**
     * The exception is caught right after it is thrown, so the catch block runs on every start. It
     * loads cave.xml, tile.xml and hero.bin, then creates the connection, hands it to the view and
     * starts it. If an asset fails to load, an error is shown but the connection is still created.
     */
    @Override
    public void run() {
        repaint();
        try {
            throw new AssetException("Just to run as standalone!");
        } 
        catch (AssetException exc) {
            try {
                new AssetLoader(this.getClass().getResource("/cave.xml"));
                new SimpleAssetLoader(this.getClass().getResource("/tile.xml"));
                new GzipAssetLoader(this.getClass().getResource("/hero.bin"));
            } catch (AssetException exc2) {
                this.screen.showError("xml offline", 0xffaa0000);
                exc2.printStackTrace();
            }

            repaint();

            client = new ServerConnection(this, this.screen);
            this.screen.setConnection(client);

            repaint();

            client.start();

            repaint();
        }

        // stop clears running, and the loop sees it only after the current sleep, so the thread
        // ends within about one frameDelay.
        while (running) {
            try {
                repaint();
                Thread.sleep(frameDelay);
            } catch (Exception ie) {
                ie.printStackTrace();
            }
        }
    }

}
