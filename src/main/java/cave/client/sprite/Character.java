package cave.client.sprite;

import cave.asset.AssetLoader;
import cave.asset.AttributeMap;
import cave.client.Game;
import cave.client.GameView;
import cave.client.media.TintFilter;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * Contains the data for individual character sprites.
 */
public class Character extends AnimatedSprite {
    /**
     * Counter decremented each time the character is hurt.
     */
    public int stunTicks;
    
    /**
     * The size of the unit type in attack strength.
     */
    public int strength;

    /**
     * The weapon for this character.
     */
    private Weapon weapon;

    /**
     * Is there a hurt tick pending?
     */
    private boolean hurtPending;

    /**
     * Is this character graphic monodirectional?
     */
    private boolean mono;
    
    /**
     * Constructs a character type in memory.
     *
     * @param type The constant for this character type.
     * @param uid The network id.
     * @param weapon Passed on to the weapon sprite.
     * @param game The game interface that contains this character.
     */
    public Character(int type, int uid, int weapon, Game game) {
	super(type, uid);

	//read the sprite data file
	AttributeMap attr = AssetLoader.getEntry(type);
	strength = attr.getInt("strength");
	mono = attr.getBoolean("mono");

	// Lighter sprites hover higher; a weight of 0.5 gives an offset of 10.
	if(flying) hoverOffset = 20.0f * (1.0f - weight);

	if(mono) frameCount *= 4;

        //default initial settings
        height = width = 48;
        // Room for 48 frames: walk, attack and hurt blocks of 16, each four directions of four
        // frames.
        frames = new Image[height];

	//walk
	frameCount = 3;
	// Frames are drawn 16 pixels left of and above the screen position.
	offset = 16;
	
	String name;
	// The character type picks which sheet the frames are cut from.
	if(type == 10) name = "bow_blue";
        else if(type == 11) name = "spear_blue";
        else if(type == 20) name = "sword_blue";
        else name = "axe_blue";

	frames[0] = Game.getSprite(name, 9);
	frames[1] = Game.getSprite(name, 10);
	frames[2] = Game.getSprite(name, 11);
        frames[3] = Game.getSprite(name, 12);
        frames[4] = Game.getSprite(name, 17);
        frames[5] = Game.getSprite(name, 18);
        frames[6] = Game.getSprite(name, 19);
        frames[7] = Game.getSprite(name, 20);
        frames[12] = Game.getSprite(name, 13);
        frames[13] = Game.getSprite(name, 14);
        frames[14] = Game.getSprite(name, 15);
        frames[15] = Game.getSprite(name, 16);
        // Slots 8..11 are mirrored from 12..15, so those must be loaded first.
        frames[8] = mirror(frames[12]);
        frames[9] = mirror(frames[13]);
        frames[10] = mirror(frames[14]);
        frames[11] = mirror(frames[15]);

	//attack
        frames[16] = Game.getSprite(name, 21);
        frames[17] = Game.getSprite(name, 22);
        frames[18] = Game.getSprite(name, 23);
        frames[19] = Game.getSprite(name, 24);
        frames[20] = Game.getSprite(name, 29);
        frames[21] = Game.getSprite(name, 30);
        frames[22] = Game.getSprite(name, 31);
        frames[23] = Game.getSprite(name, 32);
        frames[28] = Game.getSprite(name, 25);
        frames[29] = Game.getSprite(name, 26);
        frames[30] = Game.getSprite(name, 27);
        frames[31] = Game.getSprite(name, 28);
        // Slots 24..27 are mirrored from 28..31, which must already be filled.
        frames[24] = mirror(frames[28]);
        frames[25] = mirror(frames[29]);
        frames[26] = mirror(frames[30]);
        frames[27] = mirror(frames[31]);

	//hurt
        frames[32] = Game.getSprite(name, 33);
        frames[33] = Game.getSprite(name, 34);
        frames[34] = Game.getSprite(name, 35);
        frames[35] = Game.getSprite(name, 36);
        frames[36] = Game.getSprite(name, 41);
        frames[37] = Game.getSprite(name, 42);
        frames[38] = Game.getSprite(name, 43);
        frames[39] = Game.getSprite(name, 44);
        frames[44] = Game.getSprite(name, 37);
        frames[45] = Game.getSprite(name, 38);
        frames[46] = Game.getSprite(name, 39);
        frames[47] = Game.getSprite(name, 40);
        // Slots 40..43 are mirrored from 44..47, which must already be filled.
        frames[40] = mirror(frames[44]);
        frames[41] = mirror(frames[45]);
        frames[42] = mirror(frames[46]);
        frames[43] = mirror(frames[47]);

	//connect to the weapon
	this.weapon = new Weapon(attr.getInt("attack"), uid, weapon, game); 
	// The weapon starts paused, so it is neither drawn nor animated until resumed.
	this.weapon.pause();
	
	// Runs after the frames and the weapon exist, and sets the starting frame range.
	animate(false);
    }

    /**
     * Creates a horizontally mirrored image.
     *
     * @param image Image to mirror.
     *
     * @return The mirrored image.
     */
    private static Image mirror(Image image) {
       	// Together with the translate this maps x to 48 - x, so the source is expected to be 48
       	// pixels wide.
       	AffineTransform tx = AffineTransform.getScaleInstance(-1, 1);
	tx.translate(-48, 0);
       	BufferedImage buffer = new BufferedImage(48, 48, 
                                      BufferedImage.TYPE_INT_ARGB);
       	Graphics2D g2d = buffer.createGraphics();
       	g2d.transform(tx);
       	g2d.drawImage(image,0,0,null);
	g2d.dispose();

	return buffer;
    }

    /**
     * Reloads the sprite frames, tinted with the given color.
     *
     * @param game The interface to use.
     * @param color The tint color.
     */
    @Override
    public final void tint(Game game, int color) {
	//retrieve image from attributes
	AttributeMap attr = AssetLoader.getEntry(spriteId);
        // init replaces the hand-built frames with frames cut from the named image.
        Image image = game.loadMedia(attr.getString("name") + ".gif");

	//tint only if a color was given
	if(color != 0) 
	    image = TintFilter.tintImage(game, image, color);

	// frameCount is recomputed from the new strip, and the ranges follow on the next animate.
	frameCount = loadFrames(game, image);
    }

    /** {@inheritDoc} */
    @Override
    public final void animate(boolean forced) {
	System.out.println("ANIMATE "+action+" ("+prevAction+") "+
                   direction+" "+forced);

       	//adjustment for action specifics
        switch(action) {
            case 1:
            case 2:
            case 3:
            case 4:
		frameDelay = 4;
                break;
            case 5:
		// While an attack is still playing, an unforced stop leaves the range alone.
		if(prevAction == 6 && !forced) break;
		minFrame = 2;
		maxFrame = 3;
                break;
            case 6:
		playSound();
                break;
            case 7:
		//count down and flag a pending hurt
		stunTicks--;
		hurtPending = true;
                break;
            case 9:
		//freeze in place
		velX = velY = 0.0f;
		System.out.println("HALT");
                break;
        }

       	//adjustment for direction
	//attacks act in ways of their own
	if(prevAction != 6 || forced)
	    setDirection((int)direction);

        switch(action) {
            case 5:
	    	//skip while an attack is still playing
		if(prevAction != 6 || forced) {
		    switch(direction) {
			case 1:
			    minFrame = 6;
                	    maxFrame = 7;
                	    break;
			case 2:
			    minFrame = 2;
			    maxFrame = 3;
                	    break;
			case 3:
			    minFrame = 10;
			    maxFrame = 11;
                	    break;
			case 4:
			    minFrame = 14;
			    maxFrame = 15;
                	    break;
		    }
		    System.out.println("STOP "+direction+" "+minFrame+" "+
			    maxFrame+" "+moving+" "+action);
		    // Standing frames advance every 11 updates.
		    frameDelay = 10;
		}
                break;
            case 6:
		switch(direction) {
		    case 1:
			minFrame = 20;
			maxFrame = 23;
			break;
		    case 2:
			minFrame = 16;
			maxFrame = 19;
			break;
		    case 3:
			minFrame = 24;
			maxFrame = 27;
			break;
		    case 4:
			minFrame = 28;
			maxFrame = 31;
			break;
		}
		System.out.println("ATTACK "+direction+" "+minFrame+
			" "+maxFrame+" "+moving);

		// Attack frames advance every 4 updates.
		frameDelay = 3;
                break;
            case 7:
		hurt();
                break;
        }

	//change the minimum and maximum frame arrays
	//attacks act in ways of their own
	if(prevAction == 6 && !forced)
	    switch(direction) {
		case 1:
		    minFrame = 20;
		    maxFrame = 23;
		    break;
		case 2:
		    minFrame = 16;
		    maxFrame = 19;
		    break;
		case 3:
		    minFrame = 24;
		    maxFrame = 27;
		    break;
		case 4:
		    minFrame = 28;
		    maxFrame = 31;
		    break;
	    }

	//there is only one direction
	if(mono) {
	    minFrame = 0;
	    maxFrame = 3;
	}
    }

    /**
     * Sets the sprite to one of the four directions.
     *
     * @param disp The direction code.
     */
    private void setDirection(int disp) {
	//find proper side of the circle to use
	switch (disp) {
	    case 1:
		// Only codes 1 to 4 change the direction and range; other codes leave both as they were.
		direction = 1;
		minFrame = frameCount + 1;
		maxFrame = (frameCount << 1) + 1;
		break;
	    case 2:
		direction = 2;
		minFrame = 0;
		maxFrame = frameCount;
		break;
	    case 3:
		direction = 3;
		minFrame = (frameCount << 1) + 2;
		maxFrame = frameCount * 3 + 2;
		break;
	    case 4:
		direction = 4;
		minFrame = frameCount * 3 + 3;
		maxFrame = (frameCount << 2) + 3;
		break;
            case 9:
                //freeze in place
                velX = velY = maxSpeed = 0.0f;
		System.out.println("HALT");
                break;
	}
    }

    /**
     * Sets the hurt animation frames for the current direction.
     */
    @Override
    public final void hurt() {
	// Hurt ranges run 32..47, one block of four per direction, with direction 3 using the mirrored
	// frames.
	System.out.println("HURT");
	//sequence changes to accomodate the sprite direction
	switch(direction) {
	    case 1:
		minFrame = 36;
		maxFrame = 39;
		break;
	    case 2:
		minFrame = 32;
		maxFrame = 35;
		break;
	    case 3:
		minFrame = 40;
		maxFrame = 43;
		break;
	    case 4:
		minFrame = 44;
		maxFrame = 47;
		break;
	}
    }

    /** {@inheritDoc} */
    @Override
    public final Weapon getWeapon() {
	return weapon;
    }

    /** {@inheritDoc} */
    @Override
    public final void reset() {
        // Sets action 7 on the weapon only once, and only while the weapon is running.
        if(weapon.action != 7 && weapon.isActive())
            weapon.setAction((byte) 7);
    }

    /** {@inheritDoc} */
    @Override
    public void update(GameView view) {
	//keep moving
	move();
	hover();

	//all sprites have whole pixel offset
       	x = (int)posX;
	y = (int)posY;
	screenHover = (int)hoverOffset;

	// A running stealth weapon resumes a paused character.
	if(weapon.isStealth() && weapon.isActive() && !isActive())
	    resume();

	//update sprite animation
	super.update(view); 

	//then weapon
	weapon.update(view);

	//if hurt pending, then notify the view after the update
	if(hurtPending) {
	    // Runs after both updates, so the status line reflects the hurt; clearing the flag makes
	    // it happen once per hurt.
	    view.updateStatusLine();
	    hurtPending = false;
	}
    }
    
    /** {@inheritDoc} */
    @Override
    public void paint(Graphics g) {
	//draw the base player
	super.paint(g);

	//then the weapon overlay
	if(weapon != null)
	    weapon.paint(g);
    }
}
