package cave.client.sprite;

import cave.client.Game;
import cave.client.media.TintFilter;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;

/**
 * Contains the data for lever sprites.
 */
public final class Lever extends Widget {
    /**
     * The value reported as this lever's label.
     */
    private int value;

    /**
     * The lever's slot.
     */
    private int slot = 0;

    /**
     * Determines whether to use the flipped sprite.
     */
    private boolean flipped;

    /**
     * The switch object's secondary image.
     */
    private Image secondImage;

    /**
     * The switch object's initial image.
     */
    private Image firstImage;

    /**
     * The image that is being drawn.
     */
    private Image currentImage;
    
    /**
     * Constructs a lever type in memory.
     *
     * @param game The game interface that contains this lever.
     * @param leverImage The image resource to load for this lever.
     */
    public Lever(Game game, String leverImage) {
        // A lever made this way reports 0 as its label until setValue is called.
        this(game, leverImage, 0, game.nextId());
    }

    /**
     * Helper for constructor chaining.
     */
    private Lever(Game game, String leverImage, int value, int id) {
	super(id, game);

	//set image
	loadImages(game, game.loadMedia(leverImage + ".gif"));
	// The second frame is shown untinted until init gives it a color.
	currentImage = secondImage;
    }

    /**
     * Loads an image as an array of frames.
     *
     * @param game The interface owner.
     * @param image The sprite image.
     */
    private void loadImages(Game game, Image image) {
        // Frames are square, with the image height as the side.
        width = height = image.getHeight(null);

        //initialize the frames
        int numberOfFrames = image.getWidth(null) / height;

        //loop through all frames to create images
        for(int i = 0;i < numberOfFrames;i++) {
            CropImageFilter cropFilter = new CropImageFilter(i * width, 0, 
                         width, height);
            FilteredImageSource croppedImage = new FilteredImageSource(
                                 image.getSource(), cropFilter);

	    // The first frame goes to firstImage and every later frame overwrites secondImage, so with
	    // more than two frames secondImage ends as the last one and with one frame it stays null.
	    if(firstImage == null) 
		firstImage = game.awaitImage(game.createImage(croppedImage));
	    else
		secondImage = game.awaitImage(game.createImage(croppedImage));
        }
    }

    /**
     * Sets the value of this lever.
     *
     * @param val The set value.
     */
    public final void setValue(int val) {
	value = val;
    }

    /** {@inheritDoc} */
    @Override
    public final void tint(Game game, int color) {
	//initialize this lever with a tinted image
	currentImage = TintFilter.tintImage(game, secondImage, color);
    }
    
    /** {@inheritDoc} */
    @Override
    public final void onPress(int x, int y) {
	//press by no means
    }

    /** {@inheritDoc} */
    @Override
    public final void onMove(int x, int y) {
	//move with no action
    }

    /**
     * Determines if this lever's image is flipped.
     *
     * @param flag If true, the image will be flipped.
     */
    public final void setFlipped(boolean flag) {
	flipped = flag;
    }

    /** {@inheritDoc} */
    @Override
    public final void write(Sprite sprite) {
    }

    /** {@inheritDoc} */
    @Override
    public final void typeKey(int key) {
	//do not have to work
    }

    /** {@inheritDoc} */
    @Override
    public final void deleteChar() {
	//nothing to delete
    }

    /** {@inheritDoc} */
    @Override
    public final void clear() {
	//nothing to clear
    }

    /** {@inheritDoc} */
    @Override
    public final void dispose() {
	// Each image is checked on its own, since any of them may not have been set.
	if(secondImage != null) 
	    secondImage.flush();
	if(firstImage != null) 
	    firstImage.flush();
	if(currentImage != null) 
	    currentImage.flush();
    }

    /** {@inheritDoc} */
    @Override
    public final void playSound() {
	// Uses the game held by Widget.
	game.playSound("thud.au");
    }
    
    /** {@inheritDoc} */
    @Override
    public final String getLabel() {
	// The label is the value as a decimal string.
	return String.valueOf(value);
    }

    /** {@inheritDoc} */
    @Override
    public final synchronized void paint(Graphics g) {
	// Flipped draws currentImage, which is the second frame and possibly tinted; otherwise the
	// plain first frame is drawn.
	if(flipped)
	    g.drawImage(currentImage, (int)x, (int)y, null);
	else
	    g.drawImage(firstImage, (int)x, (int)y, null);
    }
}
