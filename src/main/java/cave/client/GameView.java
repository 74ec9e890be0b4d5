/*
 * Runs the client side of one room: a grid of Tile cells inherited from TileMap, pickups in
 * entities and moving sprites in actors, both keyed by uid. Each tick processInput moves armed
 * characters, applies tile friction, drag and pushes, resolves sprite collisions and weapon hits,
 * lets the player use pickups, and calls changeRoom when the player walks off an edge. paint
 * layers background, pickups, actors, overlay, fog, name boxes and status panel into frameBuffer
 * before copying it out. While the palette is showing, mouse events send object records or place
 * tiles, whose data is kept in userRecord. changeRoom sets changingRoom and redrawOverlays clears
 * it.
 */
package cave.client;

import cave.client.media.EditorFrame;
import cave.client.media.Rect;
import cave.client.sprite.Character;
import cave.client.sprite.NamedCharacter;
import cave.client.sprite.Pickup;
import cave.client.sprite.Sprite;
import cave.client.sprite.TextBox;
import cave.client.sprite.Tile;
import cave.client.sprite.Weapon;
import cave.client.sprite.Widget;
import cave.game.Actor;
import cave.game.PacketInput;
import cave.game.PacketOutput;
import cave.game.TileMap;
import cave.asset.AttributeMap;
import cave.asset.SimpleAssetLoader;
import cave.game.record.ObjectRecord;
import cave.game.record.UserRecord;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

/**
 * Holds all room state for the client and receives editor mouse input through InputListener; the
 * two hashtables and the image layers are shared by the tick, paint and editor paths.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class GameView extends TileMap
        implements InputListener {
    // Set from game.size() in every constructor call; being static, the newest view's size is the
    // one all code reads.
    public static int screenWidth;
    public static int screenHeight;
    // Set only after sendObject succeeds in placeObject and cleared on every mouse release.
    private boolean awaitingReply;
    // Tracks the toggle state on its own; onMouseDown and onMouseDrag ask the palette itself
    // through isShowing.
    private boolean paletteOpen;
    // Set by changeRoom and cleared by redrawOverlays; while set, updatePlayerAction sends nothing
    // and changeRoom does nothing.
    public boolean changingRoom;
    // One slot per map cell, indexed row * chunkWidth + column; a slot stays null until loadCell
    // first fills it.
    private Tile[] tiles;
    // Pickups keyed by uid; findActorAt, applyEntityEffects and paint walk this table.
    private Hashtable entities;
    // Sprites keyed by uid; only the player is kept here when changeRoom runs.
    private Hashtable actors;
    private UserRecord userRecord;
    private Game game;
    // The pickup being moved between a mouse press and its release, or null.
    private Sprite draggedActor;
    private ServerConnection connection;
    private NamedCharacter player;
    private TextBox statusPanel;
    private EditorFrame palette;
    // Whole-frame target for paint; canvas draws into it and it is then drawn to the screen in one
    // call.
    private BufferedImage frameBuffer;
    // Holds the painted tile layer; it is drawn first each frame, so everything else appears on
    // top of it.
    private Image backgroundImage;
    private BufferedImage overlayImage;
    private BufferedImage fogImage;
    // Ring of recorded frames, allocated by enableRecording and written by paint while recording
    // is true.
    public BufferedImage[] recentFrames;
    // Slot of the last recorded frame; paint advances it before writing.
    public int frameIndex;
    public boolean recording;
    private Graphics2D canvas;
    // When true, paint leaves out the fog layer; applyTile sets it from the tile under the player
    // and redrawOverlays resets it.
    private boolean overlayHidden = false;

    // Builds the tile array from the inherited chunk size, takes the screen size from the game,
    // and creates the status panel and the four full-screen images.
    public GameView(final Game game) {
        super(20L);
        this.game = game;
        // The length is chunkWidth * chunkHeight, so every index built as row * chunkWidth +
        // column for an in-range cell fits.
        this.tiles = new Tile[chunkWidth * chunkHeight];
        this.entities = new Hashtable();
        this.actors = new Hashtable();
        final Dimension size = game.size();
        this.userRecord = new UserRecord();
        GameView.screenWidth = size.width;
        GameView.screenHeight = size.height;
        (this.statusPanel = new TextBox(game, 172, 5)).enableKeepText(true);
        // The same packed colour value fills the background at the end of the constructor.
        this.statusPanel.setColor(-6193850);
        this.statusPanel.showText("connecting...");
        this.statusPanel.setPosition(20, 20);
        // ARGB, so the overlay and fog can keep transparent pixels.
        this.frameBuffer = new BufferedImage(GameView.screenWidth, GameView.screenHeight, BufferedImage.TYPE_INT_ARGB);
        this.backgroundImage = game.createImage(GameView.screenWidth, GameView.screenHeight);
        this.overlayImage = new BufferedImage(GameView.screenWidth, GameView.screenHeight, BufferedImage.TYPE_INT_ARGB);
        this.fogImage = new BufferedImage(GameView.screenWidth, GameView.screenHeight, BufferedImage.TYPE_INT_ARGB);
        this.canvas = (Graphics2D)this.frameBuffer.getGraphics();
        // Drawing on canvas uses unscaled coordinates. This is why processInput compares positions with
        // screenWidth / Game.scale.
        this.canvas.scale(Game.scale, Game.scale);
        // Cells that are never painted keep this colour in the background layer.
        final Graphics graphics = this.backgroundImage.getGraphics();
        graphics.setColor(new Color(-6193850));
        graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
    }

    // Allocates the frame ring only on the first call; later calls just turn recording back on.
    // Each slot is a full-screen ARGB image, so at 640 by 480 one slot takes 1,228,800 bytes and
    // the 500 slots take about 614 MB.
    public final void enableRecording() {
        if (this.recentFrames == null) {
            this.recentFrames = new BufferedImage[500];
            for (int i = 0; i < 500; ++i) {
                this.recentFrames[i] = new BufferedImage(GameView.screenWidth, GameView.screenHeight, BufferedImage.TYPE_INT_ARGB);
            }
        }
        this.recording = true;
    }

    // Palette rooms are cleared before the user record is read.
    public final void readFrom(final PacketInput input) throws IOException {
        if (this.palette != null) {
            this.palette.clearRooms();
        }
        this.userRecord.readFrom(input);
    }

    public final void writeTo(final PacketOutput output) throws IOException {
        this.userRecord.write(output);
    }

    // Only while a palette exists, sends every pickup back as an object record with its own uid,
    // position and label through placeObject, which also sets awaitingReply after each successful
    // send.
    public final void refreshEntities() {
        if (this.palette != null) {
            final Enumeration<Pickup> elements = this.entities.elements();
            while (elements.hasMoreElements()) {
                final Pickup pickup = elements.nextElement();
                this.placeObject(pickup.getDataId(), pickup.getQuantity(), pickup.getUid().intValue(), pickup.x, pickup.y, pickup.getLabel());
            }
        }
    }

    public final NamedCharacter getPlayer() {
        return this.player;
    }

    // With a ready name box and no room change under way, the player's action goes to the server
    // as code 6; with a name box that is not ready, the player's input is cleared instead.
    public final void updatePlayerAction() throws IOException {
        if (this.player != null) {
            if (this.player.getNameBox().isReady()) {
                if (!this.changingRoom) {
                    this.connection.animate((byte)6);
                }
            }
            else {
                this.player.clearInput();
            }
        }
    }

    public final Widget getStatusPanel() {
        return this.statusPanel;
    }

    // Plays the error sound; a cooldown of 0 before the player exists leaves the panel's cooldown
    // untouched, and -1 afterwards.
    public final void showStatus(final String text) {
        this.setStatus(text, true, (this.player == null) ? 0 : -1);
    }

    // Same as showStatus but with the caller's cooldown.
    public final void showError(final String text, final int cooldown) {
        this.setStatus(text, true, cooldown);
    }

    // Same cooldown choice as showStatus, but without the sound.
    public final void showStatusQuiet(final String text, final boolean b) {
        this.setStatus(text, false, (this.player == null) ? 0 : -1);
    }

    // The delay is set on the panel before the text is shown.
    public final void showTimedStatus(final String text, final boolean b, final int cooldown, final int delay) {
        this.statusPanel.setDelay(delay);
        this.setStatus(text, false, cooldown);
    }

    // Every status call ends here; cooldown 0 means the panel keeps whatever cooldown it had
    // before.
    private void setStatus(final String text, final boolean withSound, final int cooldown) {
        this.statusPanel.showText(text);
        if (cooldown != 0) {
            this.statusPanel.setCooldown(cooldown);
        }
        if (withSound) {
            this.game.playSound("error.au");
        }
    }

    public final void hidePalette() {
        if (this.palette != null) {
            this.palette.hide();
        }
    }

    // The first open creates the palette frame and adds this view to the game; later opens show
    // the existing frame.
    public final void togglePalette() {
        if (this.paletteOpen) {
            this.hidePalette();
            this.paletteOpen = false;
            return;
        }
        if (this.palette == null) {
            this.palette = new EditorFrame("Palette", this.game);
            this.game.addComponent(this);
        }
        else {
            this.palette.show();
        }
        this.paletteOpen = true;
    }

    // Returns false without acting while the palette is hidden. Otherwise the selected entry picks
    // one of three actions: id 40 deletes the pickup under the pointer, tile entries are painted
    // as on a drag, and the remaining "old" entries place a new object or start dragging an
    // existing pickup.
    @Override
    public final boolean onMouseDown(final int x, final int y) {
        if (!this.palette.isShowing()) {
            return false;
        }
        final String group = this.palette.getSelectedEntry().category;
        final int id = this.palette.getSelectedEntry().getId();
        if (id == 40) {
            final Sprite actorAt = this.findActorAt(x, y);
            if (actorAt != null) {
                try {
                    this.connection.sendDelete(actorAt.getUid());
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        else if (!group.equals("old") || id <= 9 || id == 49 || id == 97 || id == 100 || id == 801 || id == 824 || id == 854 || id == 877 || id == 1141) {
            this.onMouseDrag(x, y);
        }
        else {
            final Sprite actorAt = this.findActorAt(x, y);
            if (actorAt == null) {
                // awaitingReply allows one new object per press. It is set after a successful send
                // and cleared on release in onMouseUp.
                if (!this.awaitingReply) {
                    this.placeObject(id, this.palette.parseValue(), 0, x, y, this.palette.getName());
                }
            }
            else {
                // Dragging is enabled only for the press that starts it; onMouseUp turns it off
                // again.
                actorAt.setDraggable(true);
                actorAt.onMouseDown(x, y);
                this.draggedActor = actorAt;
            }
        }
        return true;
    }

    // Searches pickups, not actors, and returns the first whose area contains the point; Hashtable
    // enumeration order is unspecified, so with overlapping pickups any of them may be returned.
    private Sprite findActorAt(final int x, final int y) {
        final Enumeration<Pickup> elements = (Enumeration<Pickup>)this.entities.elements();
        while (elements.hasMoreElements()) {
            final Pickup pickup;
            if ((pickup = elements.nextElement()).contains(x, y)) {
                return pickup;
            }
        }
        return null;
    }

    // Points on or outside the screen border are rejected, so x 0 or x screenWidth returns false.
    // A held pickup follows the pointer; without one, each drag point paints the selected tile.
    @Override
    public final boolean onMouseDrag(final int x, final int y) {
        if (!this.palette.isShowing() || x <= 0 || x >= GameView.screenWidth || y <= 0 || y >= GameView.screenHeight) {
            return false;
        }
        if (this.draggedActor != null) {
            this.draggedActor.onMouseDrag(x, y);
        }
        else {
            this.placeTileAt(this.palette.getSelectedEntry().category, this.palette.getSelectedEntry().getId(), x, y);
        }
        return true;
    }

    // Always consumes the release and ends any drag, also allowing the next press to place an
    // object.
    @Override
    public final boolean onMouseUp(final int x, final int y) {
        this.awaitingReply = false;
        if (this.draggedActor != null) {
            this.draggedActor.onMouseUp(x, y);
            this.draggedActor.setDraggable(false);
            this.draggedActor = null;
        }
        return true;
    }

    // Builds one object record and sends it. Type, value and both coordinates are narrowed to a
    // byte, so x 300 is sent as 44 (300 - 256); id 0 is passed for new objects, while
    // refreshEntities passes the pickup's uid.
    private void placeObject(final int type, final int value, final int id, final float x, final float y, final String name) {
        final ObjectRecord objectRecord = new ObjectRecord();
        objectRecord.setType((byte)type);
        objectRecord.setId(id);
        objectRecord.setValue((byte)value);
        objectRecord.setX((byte)(int)x);
        objectRecord.setY((byte)(int)y);
        objectRecord.setName(name);
        try {
            this.connection.sendObject(objectRecord);
            this.awaitingReply = true;
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    // Turns a pixel point into a cell by integer division; with width and height of 16, the point
    // (37, 50) gives column 2, row 3 and index 3 * chunkWidth + 2.
    private void placeTileAt(final String category, final int id, final int x, final int y) {
        final int column = x / width;
        final int row = y / height;
        this.placeTile(category, id, row * chunkWidth + column, row, column);
    }

    // Writes the id into one layer of a fresh layer array and loads it into the cell, then stores
    // the changed map data in userRecord and redraws the cell and its neighbours.
    private void placeTile(final String category, final int id, final int index, final int row, final int column) {
        final short[] array = new short[layerSize];
        int layer = 0;
        final AttributeMap entry;
        // The layer comes from the asset's "layer" attribute; a missing entry or a value of -1
        // puts the id in layer 0.
        if ((entry = SimpleAssetLoader.getEntry(id)) != null && (layer = (byte)entry.getInt("layer")) == -1) {
            layer = 0;
        }
        array[layer] = (short)id;
        // Placing on layer 0 sets every higher layer of the cell to 0 first.
        if (layer == 0) {
            for (byte b = 1; b < layerSize; ++b) {
                this.setTile(index, 0, b);
            }
        }
        System.out.println("yo" + id + " " + encodeValue(id) + " " + decodeValue(encodeValue(id)) + " " + layer);
        // The byte returned by loading the cell is passed as the third argument of setTile below.
        final byte chunk = this.loadCell(category, index, array, column, row, (byte)layer);
        this.redrawTile(index);
        this.userRecord.setData(this.setTile(index, id, chunk));
        this.updateNeighbors(category, index, row, column);
        System.out.println(this.tiles[index].drag + " " + this.tiles[index].friction);
    }

    // Redraws the four orthogonal neighbours after a cell has changed.
    private void updateNeighbors(final String category, final int index, final int row, final int column) {
        // At column 0, index - 1 is the last cell of the previous row. redrawTile ignores indices
        // outside the array.
        this.redrawTile(index - 1);
        this.redrawTile(index + 1);
        this.redrawTile(index - chunkWidth);
        this.redrawTile(index + chunkWidth);
    }

    @Override
    public final byte loadCell(final String name, final int index, final short[] values, final int column, final int row, final byte layer) {
        if (this.tiles[index] == null) {
            (this.tiles[index] = new Tile(index)).setPosition(column * width, row * height);
        }
        this.tiles[index].name = name;
        return this.tiles[index].load(this, values, layer);
    }

    @Override
    public final void redrawTile(final int index) {
        final Graphics graphics = this.backgroundImage.getGraphics();
        // Out-of-range indices are skipped, but an in-range cell must already hold a Tile, created
        // by loadCell.
        if (index >= 0 && index < this.tiles.length) {
            this.tiles[index].update(this);
            this.tiles[index].paintLayers(graphics, (Graphics2D)this.overlayImage.getGraphics(), (Graphics2D)this.fogImage.getGraphics());
        }
    }

    // Wipes overlay and fog to fully transparent pixels with the Clear composite, moves the player
    // if a room change is under way, then loads the stored map data from userRecord.
    protected final void redrawOverlays() {
        // The fog is shown again until applyTile decides otherwise for the player's tile.
        this.overlayHidden = false;
        final Graphics2D overlay = (Graphics2D)this.overlayImage.getGraphics();
        overlay.setComposite(AlphaComposite.Clear);
        overlay.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
        final Graphics2D fog = (Graphics2D)this.fogImage.getGraphics();
        fog.setComposite(AlphaComposite.Clear);
        fog.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
        // After a room change the player is placed at a fixed coordinate chosen by its direction.
        // One who left on the left (direction 3, x < -8) reappears at x 230. changingRoom is cleared
        // here, so changeRoom can fire again only after this redraw.
        if (this.changingRoom) {
            final Actor actor = this.player;
            switch (this.player.direction) {
                case 1: {
                    actor.setPosition((int)actor.posX, 230);
                    break;
                }
                case 2: {
                    actor.setPosition((int)actor.posX, -6);
                    break;
                }
                case 3: {
                    actor.setPosition(230, (int)actor.posY);
                    break;
                }
                case 4: {
                    actor.setPosition(-6, (int)actor.posY);
                    break;
                }
            }
            this.changingRoom = false;
        }
        this.load(this.userRecord.getData());
    }

    // Shows the player's stun ticks and strength, each after a space, with cooldown -1 and no
    // sound.
    public final synchronized void updateStatusLine() {
        if (this.player != null) {
            this.setStatus(" " + this.player.stunTicks + " " + this.player.strength, false, -1);
        }
    }

    public final void setConnection(final ServerConnection connection) {
        this.connection = connection;
    }

    // The status line is refreshed at once for the new player.
    public final void setPlayer(final NamedCharacter player) {
        this.player = player;
        this.updateStatusLine();
    }

    // A pickup with a non-empty label is also listed as a room in the palette; a pickup with an
    // existing uid replaces the old entry.
    public final void addEntity(final Pickup pickup) {
        if (this.palette != null) {
            if (pickup.getLabel() != null && !pickup.getLabel().equals("")) {
                this.palette.addRoom(pickup);
            }
        }
        this.entities.put(pickup.getUid(), pickup);
    }

    // An unknown uid is ignored. A known pickup leaves the palette list if labelled, is disposed,
    // and is then removed.
    public final void removeEntity(final Integer uid) {
        final Pickup pickup;
        if ((pickup = (Pickup)this.entities.get(uid)) != null) {
            if (this.palette != null) {
                if (pickup.getLabel() != null && !pickup.getLabel().equals("")) {
                    this.palette.removeRoom(pickup);
                }
            }
            pickup.dispose();
            this.entities.remove(uid);
        }
    }

    // Stores the sprite and, for a Character, applies the tile under its centre at once. With
    // width and height of 16 and bounds at (40, 20) sized 16 by 16, the centre (48, 28) falls in
    // row 1, column 3, so the cell is chunkWidth + 3.
    public final void addActor(final Sprite sprite) {
        this.actors.put(sprite.getUid(), sprite);
        if (sprite instanceof Character) {
            final Character character = (Character)sprite;
            final Rect bounds = character.getBounds();
            int cell;
            // The cell index is clamped to 0 .. tiles.length - 1.
            if ((cell = ((int)bounds.y + bounds.height / 2) / height * chunkWidth + ((int)bounds.x + bounds.width / 2) / width) < 0) {
                cell = 0;
            }
            if (cell >= this.tiles.length) {
                cell = this.tiles.length - 1;
            }
            try {
                this.applyTile(character, this.tiles[cell]);
            }
            catch (ArrayIndexOutOfBoundsException ex) {
                System.out.println(cell + " " + this.tiles.length);
                ex.printStackTrace();
            }
        }
    }

    // Returns null for an unknown uid.
    public final Sprite getActor(final Integer uid) {
        if (this.actors != null && this.actors.containsKey(uid)) {
            return (Sprite)this.actors.get(uid);
        }
        return null;
    }

    public final boolean hasActor(final Integer uid) {
        return this.actors.containsKey(uid);
    }

    // Returns the disposed sprite, or null if the uid is unknown.
    public final Sprite removeActor(final Integer uid) {
        if (this.actors.containsKey(uid)) {
            final Sprite sprite;
            if ((sprite = this.getActor(uid)) != null) {
                // dispose runs before the sprite is removed and returned.
                sprite.dispose();
                this.actors.remove(uid);
                return sprite;
            }
        }
        return null;
    }

    // Copies the tile's friction and drag onto the character only where they differ.
    private void applyTile(final Character character, final Tile tile) {
        if (character.friction != tile.friction) {
            System.out.println(character.friction + " " + tile.friction);
            character.setFriction(tile.friction);
        }
        if (character.drag != tile.drag) {
            character.setDrag(tile.drag);
        }
        // For the player alone, the fog is hidden when the tile's layer-4 id passes Tile.isHighId.
        if (character == this.player) {
            if (Tile.isHighId(tile.tileIds[4] + "")) {
                this.overlayHidden = true;
            }
            else {
                this.overlayHidden = false;
            }
        }
    }

    // Runs for one armed character against every other actor. Overlapping bodies within 5 depth
    // units are pushed apart by 1/16 of their centre offset, equally and oppositely; the
    // character's active weapon hurts any non-player it touches; two active weapons touching reset
    // both fighters.
    private void resolveCollisions(final Character character, final Weapon weapon) {
        final Enumeration<Sprite> elements = this.actors.elements();
        while (elements.hasMoreElements()) {
            final Sprite sprite;
            if (character.equals(sprite = elements.nextElement())) {
                continue;
            }
            if (character.overlaps(sprite)) {
                final Rect bounds = sprite.getBounds();
                final Rect ownBounds = character.getBounds();
                // The rectangle test is strict, so rectangles that only share an edge do not push.
                if (!(bounds.x >= ownBounds.x + ownBounds.width || bounds.y >= ownBounds.y + ownBounds.height || bounds.x + bounds.width <= ownBounds.x || bounds.y + bounds.height <= ownBounds.y) && ownBounds.depth > sprite.depth - 5.0f && ownBounds.depth < sprite.depth + 5.0f) {
                    // If the character's centre x is 40 and the other's is 24, pushX is 16 / 16 =
                    // 1, so the character's velX rises by 1 and the other's falls by 1.
                    final float pushX = (ownBounds.x + ownBounds.width / 2 - (bounds.x + bounds.width / 2)) / 16.0f;
                    final float pushY = (ownBounds.y + ownBounds.height / 2 - (bounds.y + bounds.height / 2)) / 16.0f;
                    character.velX += pushX;
                    character.velY += pushY;
                    sprite.velX -= pushX;
                    sprite.velY -= pushY;
                }
            }
            if (sprite != this.player && weapon.isActive() && weapon.overlaps(sprite)) {
                // Action 7 never hurts. For actions 1 and 2 the weapon moves halfway towards the
                // target on y, for 3 and 4 halfway on x, before the attacker is reset and the
                // target hurt.
                if (weapon.action != 7) {
                    float x = weapon.x;
                    float y = weapon.y;
                    if (weapon.action == 1 || weapon.action == 2) {
                        y = (weapon.y + sprite.y) / 2.0f;
                    }
                    if (weapon.action == 3 || weapon.action == 4) {
                        x = (weapon.x + sprite.x) / 2.0f;
                    }
                    weapon.setPositionFloat(x, y);
                    character.reset();
                    sprite.hurt();
                }
            }
            final Weapon otherWeapon = sprite.getWeapon();
            if (otherWeapon != null && weapon.isActive() && otherWeapon.isActive() && weapon.overlaps(otherWeapon)) {
                character.reset();
                sprite.reset();
            }
        }
    }

    // Only the player can interact with a pickup; a successful interaction stops the player and
    // requests a state sync. Pickups not touched by this character get action 0, and every pickup
    // is updated on each call, so once per armed character each tick.
    private void applyEntityEffects(final Character character) {
        final Enumeration<Pickup> elements = this.entities.elements();
        while (elements.hasMoreElements()) {
            final Pickup pickup = elements.nextElement();
            if (character.overlaps(pickup)) {
                if (character.equals(this.player) && pickup.interact(this.player, this, this.connection)) {
                    character.velX = 0.0f;
                    character.velY = 0.0f;
                    this.game.requestStateSync();
                }
            }
            else {
                pickup.setAction((byte)0);
            }
            pickup.update(this);
        }
    }

    // Layers are drawn in order: background, pickups, actors, overlay, fog unless hidden, name
    // boxes, then the status panel, so names and status always sit above the fog.
    public final void paint(final Graphics graphics) {
        this.canvas.drawImage(this.backgroundImage, 0, 0, null);
        final Enumeration<Pickup> pickups = this.entities.elements();
        while (pickups.hasMoreElements()) {
            pickups.nextElement().paint(this.canvas);
        }
        final Enumeration<Sprite> sprites = (Enumeration<Sprite>)this.actors.elements();
        while (sprites.hasMoreElements()) {
            sprites.nextElement().paint(this.canvas);
        }
        this.canvas.drawImage(this.overlayImage, 0, 0, null);
        if (!this.overlayHidden) {
            this.canvas.drawImage(this.fogImage, 0, 0, null);
        }
        final Enumeration<Sprite> nameHolders = (Enumeration<Sprite>)this.actors.elements();
        while (nameHolders.hasMoreElements()) {
            final Sprite sprite;
            if ((sprite = nameHolders.nextElement()) instanceof NamedCharacter) {
                ((NamedCharacter)sprite).drawNameBox(this.canvas);
            }
        }
        this.statusPanel.paint(this.canvas);
        // The whole frame reaches the screen in a single draw.
        graphics.drawImage(this.frameBuffer, 0, 0, null);
        if (this.recentFrames != null && this.recording) {
            // The index is advanced before the copy, so the first recorded frame lands in slot 1
            // and slot 0 is written after slot 499.
            if (++this.frameIndex > this.recentFrames.length - 1) {
                this.frameIndex = 0;
            }
            final Graphics frame;
            (frame = this.recentFrames[this.frameIndex].getGraphics()).drawImage(this.frameBuffer, 0, 0, null);
            frame.dispose();
        }
    }

    @Override
    public final void processInput() {
        final Enumeration<Sprite> elements = (Enumeration<Sprite>)this.actors.elements();
        while (elements.hasMoreElements()) {
            final Sprite sprite = elements.nextElement();
            if (this.player == null) {
                sprite.update(this);
            }
            else {
                sprite.update();
                final Weapon weapon;
                if ((weapon = sprite.getWeapon()) == null) {
                    continue;
                }
                final Character character = (Character)sprite;
                try {
                    final Rect bounds = character.getBounds();
                    int cell;
                    // Cell 0 is excluded here, and the tile is applied only if it contains the
                    // point three quarters down the character's bounds.
                    if ((cell = ((int)bounds.y + bounds.height / 2) / height * chunkWidth + ((int)bounds.x + bounds.width / 2) / width) > 0 && cell < this.tiles.length) {
                        if (this.tiles[cell].contains(bounds.x + bounds.width / 2, bounds.y + bounds.height * 3 / 4)) {
                            try {
                                this.applyTile(character, this.tiles[cell]);
                            }
                            catch (ArrayIndexOutOfBoundsException ex) {
                                System.out.println(cell + " " + this.tiles.length);
                                ex.printStackTrace();
                            }
                        }
                    }
                    // first and last span from two columns left of the cell one row up to two
                    // columns right of it one row down; last is exclusive.
                    int first = cell - chunkWidth - 2;
                    int last = cell + chunkWidth + 2;
                    boolean skipColumns = true;
                    if (first < 0) {
                        skipColumns = false;
                        first = 0;
                    }
                    if (last > this.tiles.length) {
                        skipColumns = false;
                        last = this.tiles.length;
                    }
                    // visits a four tile wide strip in the rows above, at and below the character
                    for (int k = first; k < last; ++k) {
                        final Rect r;
                        final boolean right = (r = this.tiles[k].getBounds()).x >= bounds.x + bounds.width;
                        final boolean below = r.y >= bounds.y + bounds.height;
                        final boolean left = r.x + r.width <= bounds.x;
                        final boolean above = r.y + r.height <= bounds.y;
                        // A tile pushes only a character whose depth is below the tile's elevation
                        // and within 5 of its depth. The push is 1/16 of the centre offset and
                        // applies to the character alone, not the tile.
                        if (bounds.depth < this.tiles[k].altitude && !right && !below && !left && !above && bounds.depth > this.tiles[k].depth - 5.0f && bounds.depth < this.tiles[k].depth + 5.0f) {
                            final float pushX = (bounds.x + bounds.width / 2 - (r.x + r.width / 2)) / 16.0f;
                            final float pushY = (bounds.y + bounds.height / 2 - (r.y + r.height / 2)) / 16.0f;
                            character.velX += pushX;
                            character.velY += pushY;
                        }
                        // Near the map edges skipColumns is false and every cell in the clamped
                        // range is visited in turn. Otherwise, with chunkWidth 16 and cell 40, the
                        // jumps limit the loop to cells 22-25, 38-41 and 54-57, columns -2 to +1
                        // in each of three rows.
                        if (skipColumns && k == first + 3) {
                            k += chunkWidth - 4;
                        }
                        if (skipColumns && k == first + chunkWidth + 3) {
                            k += chunkWidth - 4;
                        }
                    }
                    // Runs only for armed characters, and after their tile pushes for this tick.
                    this.resolveCollisions(character, weapon);
                    this.applyEntityEffects(character);
                }
                catch (NoSuchElementException ex2) {
                    ex2.printStackTrace();
                }
                // The map-aware update runs after all pushes and collisions have changed the
                // velocity.
                character.update(this);
            }
        }
        // the player walked past a screen edge in the matching direction
        if (this.player != null && ((this.player.x < -8.0f && this.player.direction == 3) || (this.player.x > GameView.screenWidth / Game.scale - 8 && this.player.direction == 4) || (this.player.y < -8.0f && this.player.isFacingUp()) || (this.player.y > GameView.screenHeight / Game.scale - 8 - Game.bottomMargin && this.player.isFacingDown()))) {
            this.changeRoom();
        }
        // The status panel is updated every tick, with or without a player.
        this.statusPanel.update(this);
    }

    // This runs only once per room change. changingRoom is set before the send, so later ticks past
    // the edge send nothing. If the send fails, the entities are kept and changingRoom stays set.
    private void changeRoom() {
        if (!this.changingRoom) {
            this.changingRoom = true;
            try {
                final Enumeration<Sprite> elements = (Enumeration<Sprite>)this.actors.elements();
                while (elements.hasMoreElements()) {
                    final Sprite sprite;
                    final Integer uid;
                    // Every actor but the player is removed from actors before the room change is
                    // sent.
                    if (!(uid = (sprite = elements.nextElement()).getUid()).equals(this.player.getUid())) {
                        this.actors.remove(uid);
                    }
                }
                this.connection.sendRoomChange(this.player.direction);
                this.entities.clear();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
