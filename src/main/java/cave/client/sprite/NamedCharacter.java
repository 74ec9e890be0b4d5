package cave.client.sprite;

import cave.client.Game;
import cave.client.GameView;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * A Character type with a name attached to it.
 */
public final class NamedCharacter extends Character {
    /**
     * The name of this character player.
     */
    private String name;

    /**
     * The chat buffer containing text speak if it is enabled.
     */
    private TextBox nameBox;

    /**
     * The current score attained by this player.
     */
    public int score;
    
    /**
     * Constructs a named character type in memory.
     *
     * @param type The constant for this character type.
     * @param uid The network id.
     * @param name The label of the player.
     * @param weapon Passed on to the character.
     * @param score The current score.
     * @param game The game interface that contains this character.
     */
    public NamedCharacter(int type, int uid, String name, int weapon, int score,
			  Game game) {
	super(type, uid, weapon, game);
	
	this.name = name;
	this.score = score;
	
	// White text that wraps inside the box.
	nameBox = new TextBox(game, 70, 7);
	nameBox.setColor(0xffffffff);		
	nameBox.setSelectable(true);
    }
    
    /**
     * Retrieves the current name of this character.
     */
    public final String getName() {
	return name;
    }

    /**
     * Acess the name box widget, if any.
     */
    public final TextBox getNameBox() {
	return nameBox;
    }

    /**
     * Clears the current input line of all text, leaving prompt only.
     */
    public final void clearInput() {
	// Key code 32 is how the text box gets cleared.
	nameBox.typeKey(32);
    }

    /**
     * Shows text on the time delay provided.
     *
     * @param text Speak bubble text.
     * @param msec The delay passed to the text box.
     */
    public final void setNameText(String text, int msec) {
	// The delay is set before the text is shown, so it applies to this text.
	nameBox.setDelay(msec);
	nameBox.showText(text);
	playSound();
    }

    /** {@inheritDoc} */
    @Override
    public final void update(GameView view) {
	//update sprite animation
	super.update(view); 

	// Runs after the character update, so the positioning below uses the new screen position.
	nameBox.update(view);

	//the name box keeps up with its character
	Dimension d = nameBox.getSize();
	// The box starts 21 pixels right of the sprite position.
	float x = this.x + 16 + 5;
	float y = this.y;

	//correct for viewing window (positioning correction)
	if(x < 0) x = 0;
	if(y < 0) y = 0;
	// When the box would overflow the right edge it moves to the left side, shifting by its width
	// plus 26 (96 for a 70-pixel box), and can end up negative.
	if(x + d.width > GameView.screenWidth / Game.scale)
            x -= d.width + 16 + 10;
	// The view size is divided by the game scale to get sprite coordinates.
	if(y + d.height > GameView.screenHeight / Game.scale)
            y = GameView.screenHeight / Game.scale - d.height;

	// The box rises with the sprite's hover.
	nameBox.setPositionFloat(x, y - screenHover);
    }

    /** {@inheritDoc} */
    @Override
    public final void paint(Graphics g) {
	super.paint(g);
    }
    
    /**
     * Draws the text box on this sprite.
     *
     * @param g The graphics context of the caller.
     */
    public final void drawNameBox(Graphics g) {
        //draw text box
        nameBox.paint(g);
    }
}
