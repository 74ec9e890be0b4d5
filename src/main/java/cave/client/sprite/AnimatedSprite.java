package cave.client.sprite;

import cave.asset.AssetLoader;
import cave.asset.AttributeMap;
import cave.client.Game;
import cave.client.GameView;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;

/**
 * An animated sprite object for the game interface.
 */
public abstract class AnimatedSprite extends Sprite {
    /**
     * The array of individual frames within the sprite.
     */
    protected Image[] frames;

    /**
     * The number of animation frames in the sprite.
     */
    protected int frameCount;

    /**
     * True while the animation is running.
     */
    private boolean running = true;

    /**
     * Determines if this sprite animates even while it is not moving.
     */
    private boolean sequence;

    /**
     * Determines if this sprite animates slower while facing up or down.
     */
    private boolean half;

    /**
     * The number of ticks between frame advances.
     */
    protected int frameDelay = 4;

    /**
     * Counts interval end points.
     */
    private int tickCounter;

    /**
     * The current sprite frame.
     */
    private int frameIndex;

    /**
     * The least sprite frame for the current animation.
     */
    protected int minFrame;

    /**
     * The greatest sprite frame for the current animation.
     */
    protected int maxFrame;

    /**
     * Offset for sprite drawing.
     */
    protected int offset = 0;
    
    /**
     * Constructs an animated sprite object.
     *
     * @param id The sprite data ID.
     * @param uid The network id.
     */
    public AnimatedSprite(int id, int uid) {
        super(id, uid);

	//read the sprite data file
	AttributeMap attr;
	// Without an entry both flags stay false, so the sprite animates only while moving and at the
	// normal rate.
	if((attr = AssetLoader.getEntry(id)) != null) {
	    sequence = attr.getBoolean("sequence");
	    half = attr.getBoolean("half");
	} else System.out.println("Data "+id+" is null.");
    }

    /**
     * Loads an image as a set of animation frames.
     *
     * @param game The interface owner.
     * @param image The sprite image.
     *
     * @return The number of sprite cycles in the image.
     */
    protected final int loadFrames(Game game, Image image) {
	// Frames are taken to be square, with the image height as the side; a 192x48 strip gives four
	// 48-pixel frames.
	width = height = image.getHeight(null);

	//initialize the frames
	int w = image.getWidth(null);
	// Integer division drops any partial frame left at the right edge of the strip.
	frames = new Image[w / height];

	//loop through all frames to create images
	for(int i = 0;i < frames.length;i++) {
	    CropImageFilter filter = new CropImageFilter(i * width, 0, width, 
                                                     height);
            FilteredImageSource fis = new FilteredImageSource(
                                 image.getSource(), filter);
	    frames[i] = game.awaitImage(game.createImage(fis));
	}

	// Frames per direction minus one, assuming four direction blocks: 16 frames give 3, so the
	// blocks are 0..3, 4..7, 8..11 and 12..15.
	return frames.length / 4 - 1;
    }

    /**
     * Animates the sprite according to its current direction.
     *
     * @param forced If forced, then override player's actions.
     */
    public abstract void animate(boolean forced);


    /**
     * Flushes the individual sprite frames.
     */
    @Override
    public final void dispose() {
	// Needs frames to be filled, either by loadFrames or by a subclass.
	for(int i = 0;i < frames.length;i++)
	    frames[i].flush();
    }

    /**
     * Prevents the sprite from  being animated.
     */
    public final void pause() {
	running = false;
    }

    /**
     * Allows the sprite to be animated.
     */
    public final void resume() {
	running = true;
    }

    /**
     * Determines if the sprite is running.
     */
    public final boolean isActive() {
	return running;
    }

    /** {@inheritDoc} */
    @Override
    public void update(GameView view) {
	// A sprite that is neither moving nor flagged to sequence keeps its current frame.
	if(running && (isMoving() || sequence)) {
	    if(half && (isFacingUp() || isFacingDown())) {
		// The counter is checked before it is incremented, so with frameDelay 4 a frame advances
		// every 5 updates, or every 25 in half mode.
		if(tickCounter > frameDelay * 6) {
		    frameIndex++;
		    tickCounter = 0;
		}
	    }
	    else if(tickCounter > frameDelay) {
		frameIndex++;
		tickCounter = 0;
	    }

	    //out of frame's end, return to line start
	    if(frameIndex < minFrame || frameIndex > maxFrame) {
		//is attack sequence complete?
		if(frameIndex > maxFrame && (action == 6 || prevAction == 6)) {
		    System.out.println(".");
		    if(isMoving()) action = direction;
		    else action = 5;

		    animate(true);
		}

		// Also catches a range changed by animate while the index sat outside it.
		frameIndex = minFrame;
	    }

	    tickCounter++;
	}
    }

    /**
     * Draws the sprite.
     *
     * @param g Destination graphics context.
     */
    @Override
    public void paint(Graphics g) {
	// A paused sprite draws nothing at all.
	if(running) {
	    g.drawImage(frames[frameIndex], (int)(x - offset), 
			(int)(y - offset - screenHover), null);

	    // A hovering sprite gets a 16x8 oval below its position.
	    if(screenHover != 0.0f)
		g.drawOval((int)x, (int)y + 12, 16, 8);
	}
    }
}
