package cave.client.sprite;

import cave.asset.AssetLoader;
import cave.asset.AttributeMap;
import cave.client.Game;
import cave.client.GameView;

/**
 * Contains the data for weapon sprites.
 */
public final class Weapon extends AnimatedSprite {
    /**
     * Is this weapon stealth mode?
     */
    private boolean stealth;

    /**
     * The last frame of the weapon's single non-directional animation
     * (0 if it has none).
     */
    private int mono;

    /**
     * Constructs a weapon type in memory.
     *
     * @param type The constant for this weapon type.
     * @param uid The network id.
     * @param groupID Not used by the weapon.
     * @param game The game interface that contains this weapon.
     */
    public Weapon(int type, int uid, int groupID, Game game) {
	super(type, uid);

	//read the sprite data file
	AttributeMap attr = AssetLoader.getEntry(type);
	// The same entry the base constructor read supplies the weapon flags.
	stealth = attr.getBoolean("stealth");
	mono = attr.getInt("mono");

	flying = true;
	// frameCount is frames per direction minus one, as returned by loadFrames.
	frameCount = loadFrames(game, 
		game.loadMedia(attr.getString("name") + ".gif"));

	//set initial attack
	if(mono > 0) {
	    minFrame = 0;
	    maxFrame = mono;
	}
    }

    /**
     * Is this weapon stealth mode?
     */
    public final boolean isStealth() {
	return stealth;
    }

    /**
     * Animates the weapon according to its current direction.
     */
    @Override
    public final void animate(boolean forced) {
	//has mono animation
	if(mono > 0) return;

	//set minimum and maximum frame arrays
	switch(action) {
	    // Direction blocks are frameCount + 1 frames wide; with frameCount 3, action 1 plays 4..7,
	    // 2 plays 0..3, 3 plays 8..11 and 4 plays 12..15.
	    case 1:
		minFrame = frameCount + 1;
		maxFrame = (frameCount << 1) + 1;
		break;
	    case 2:
		minFrame = 0;
		maxFrame = frameCount;
		break;
	    case 3:
		minFrame = (frameCount << 1) + 2;
		maxFrame = frameCount * 3 + 2;
		break;
	    case 4:
		minFrame = frameCount * 3 + 3;
		maxFrame = (frameCount << 2) + 3;
		break;
	}
    }

    /** {@inheritDoc} */
    @Override
    public final void update(GameView view) {
	//keep moving
	move();
	
	//nudge the position forward when moving in a positive direction
	if(velX > 0.0f)
	    posX += 1.0f;
	if(velY > 0.0f)
	    posY += 1.0f;
	x = (int)posX;
	y = (int)posY;
	screenHover = (int)hoverOffset;

	//update sprite animation
	super.update(view); 
    }
}
