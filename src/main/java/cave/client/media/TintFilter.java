package cave.client.media;

import cave.client.Game;

import java.awt.Image;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;

/**
 * Swaps one fixed key colour for a replacement; the pixel position is never read.
 */
public final class TintFilter extends RGBImageFilter
{

    /**
     * filters an rgb pixel, replacing it if the pixel is the key colour
     */
    public final int filterRGB(int x, int y, int pixel)
    {
        alpha = pixel >>> 24;
        red = (pixel >> 16) & 0xFF;
        green = (pixel >> 8) & 0xFF;
        blue = pixel & 0xFF;

        // Only red, green and blue are compared, so a key pixel matches at any alpha. The
        // replacement overwrites the whole value, alpha included.
        if (red == ((keyRgb >> 16) & 0xFF) &&
                green == ((keyRgb >> 8) & 0xFF) &&
                blue == (keyRgb & 0xFF))
        {
            return replacement;
        }

        return pixel;
    }

    /**
     * filters an image, turning the key colour into the replacement colour
     */
    public static Image tintImage(Game parent, Image image,
                                  int rgb)
    {
        image = parent.createImage(new FilteredImageSource(
                image.getSource(), new TintFilter(-509952, rgb)));
        parent.awaitImage(image);

        return image;
    }

    /**
     * initializes what colour to replace the key colour with
     * (the key colour itself is fixed, the first argument is not used)
     */
    private
    TintFilter(int rgb, int replace)
    {
        replacement = replace;
        // The result depends on colour alone, so palette images are filtered once per palette
        // entry.
        canFilterIndexColorModel = true;
    }

    private int keyRgb = -509952;
    private int replacement;

    private int red;
    private int green;
    private int blue;
    private int alpha;

}
