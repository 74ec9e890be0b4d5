package cave.client.sprite;

import cave.client.Game;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.MemoryImageSource;

/**
 * A widget for picking a tint color.
 */
public final class ColorPicker extends Widget {
    /**
     * The field image.
     */
    private Image image;

    /**
     * An array of pixels.
     */
    private int[] pixels;

    /**
     * The selected color.
     */
    private int selectedColor;

    /**
     * Constructs a color picker; it is always 80 by 20 pixels.
     *
     * @param game The game interface containing this picker.
     * @param width Not used.
     * @param height Not used.
     */
    public ColorPicker(Game game, int width, int height) {
        // The size arguments are ignored; the picker is always 80 by 20.
        this(game, 80, 20, game.nextId());
    }

    /**
     * Helper for chaining constructor for ColorPicker().
     */
    private ColorPicker(Game game, int width, int height, int id) {
	super(id, game);
	this.width = width;
	this.height = height;

        //generate colors
	pixels = new int[width * height];
	// Columns sweep the hue from 0 toward 1, while rows change tone: in the top half brightness
	// rises from 0.6 at full saturation, and in the bottom half saturation falls at full
	// brightness.
	float tone, rowFraction = 0.0f, hue;
        for(int i = 0;i < height;i++) {
	    hue = 0.0f;
            for(int j = 0;j < width;j++) {
		// With height 20, row 5 has tone 0.5 and brightness 0.8, while row 15 has tone 1.5 and
		// saturation about 0.83.
		if((tone = rowFraction * 2.0f) < 1.0f)
		    pixels[i * width + j] = hsvToRgb(hue, 1f, (tone + 1.5f) / 2.5f);
		else
		    pixels[i * width + j] = hsvToRgb(hue, (1f - (tone - 1f) + 2f) / 3f, 1f);
		hue += 1f / width;
	    }
	    rowFraction += 1f / height;
	}

	//create the image
	image = game.createImage(
                   new MemoryImageSource(width, height, pixels, 0, width));
    }

    /**
     * Turn values of hue, saturation, and brightness into equivalent
     * RGB color.
     *
     * @param h Hue, between 0 and 1.
     * @param s Saturation, between 0 and 1.
     * @param b Brightness, between 0 and 1.
     *
     * @return Numeric color code.
     */
    private static int hsvToRgb(float h, float s, float b) {
        //correct loopbacks (unspecified)
        if(s > 1.0f)
            s = 1.0f;
        // Only values above 1 are clamped.
        if(b > 1.0f)
            b = 1.0f;

	//grayscale check
        if(s == 0.0f) {
            b = b * 255.0f;
            // Zero saturation gives gray; for example, b = 0.5 gives 127 in each channel.
            return 0xff000000 | ((int) b << 16) | ((int) b << 8) | ((int) b << 0);
        }

	//nonzero, 0-based intermediate values
	int r = 0, g = 0, b1 = 0;
	double bc = b * 255.0d;
	int bd = (int)bc;

	//map hue to [0.0f, 1.0f), and nominalize
	double hue = h < 0.0f ? h - Math.floor(h) : h - (int)h;

	//colorize hue
        double colorHue = 6.0 * hue;
        // The six sectors each cover 60 degrees; hue 0.25 gives 1.5, which is sector 1 with offset
        // 0.5.
        int sector = (int)colorHue;
        double sectorOffset = colorHue - sector;

	//saturation/brightness/intensity
        int p = (int)(bc * (1.0 - s));
        // With b = 1, s = 1 and offset 0.5: p = 0 and q = t = 127, so sector 1 yields r 127, g
        // 255, b 0.
        int q = (int)(bc * (1.0 - s * sectorOffset));
        int t = (int)(bc * (1.0 - s * (1.0 - sectorOffset)));
	
	//colorize
	switch(sector) {
	    case 0:
		r = bd;
		g = t;
		b1 = p;
		break;
	    case 1:
		r = q;
		g = bd;
		b1 = p;
		break;
	    case 2:
		r = p;
		g = bd;
		b1 = t;
		break;
	    case 3:
		r = p;
		g = q;
		b1 = bd;
		break;
	    case 4:
		r = t;
		g = p;
		b1 = bd;
		break;
	    case 5:
		r = bd;
		g = p;
		b1 = q;
		break;
	}
	
	// The alpha channel is always fully opaque.
	return 0xff000000 | (r << 16) | (g << 8) | (b1 << 0);
    }

    /** {@inheritDoc} */
    @Override
    public final void onPress(int x, int y) {
	if(target != null) {
	    // The pixel index is row times width plus column relative to the picker, so local (10, 3)
	    // selects 250.
	    float color = (y - this.y) * width + x - this.x;
	    // Indices past the last pixel are pinned to the last one.
	    if(color >= pixels.length) color = pixels.length - 1;
	    selectedColor = pixels[(int)color];

	    //sets the new sprite color
	    target.tint(game, selectedColor);
	}
    }

    /** {@inheritDoc} */
    @Override
    public final void onMove(int x, int y) {
	//if inside boundary, then run the press method
	if(contains(x, y) && target != null)
	    onPress(x, y);
    }

    /** {@inheritDoc} */
    @Override
    public final void write(Sprite target) {
	// Any widget passed here is treated as a Lever.
	if(!(target instanceof Widget)) return;

	//unflip the previous lever
	if(this.target != null) {
	    // Pressing the current lever again does nothing, and no sound plays.
	    if(this.target.equals(target)) return;
	    else ((Lever)this.target).setFlipped(false);
	}

	//toggle
	Lever lever = (Lever)target;
	lever.playSound();
	lever.setFlipped(true);
	// The newly flipped lever is tinted with the current selection.
	lever.tint(game, selectedColor);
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
	image.flush();
    }

    /** {@inheritDoc} */
    @Override
    public final void playSound() {
    }
    
    /** {@inheritDoc} */
    @Override
    public final String getLabel() {
	// A picked color always has the alpha bits set, so the label is negative; it reads 0 before
	// any pick.
	return String.valueOf(selectedColor);
    }

    /** {@inheritDoc} */
    @Override
    public final synchronized void paint(Graphics g) {
	g.drawImage(image, (int)x, (int)y, null);
	g.setColor(new Color(0xff000000));
	// drawRect spans width + 1 by height + 1, so the border sits one pixel past the image's right
	// and bottom edges.
	g.drawRect((int)x, (int)y, width, height);
    }
}
