/*
 * Cuts a single-row font strip image into one image per character and returns them by character
 * code. loadGlyphs must run before getGlyph. It walks the character list and the width list in
 * step and crops each glyph at a running x offset. The results go into a static 255-slot table
 * that every caller shares.
 */
package cave.client;

import java.awt.Image;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.util.StringTokenizer;

public final class BitmapFont {
    /**
     * Each token pairs by position with a token in glyphWidths. glyphWidths must hold at least as
     * many tokens, or nextToken on it fails while loading.
     */
    private static String glyphChars = "A|B|C|D|E|F|G|H|I|J|K|L|M|N|O|P|Q|R|S|T|U|V|W|X|Y|Z|a|b|c|d|e|f|g|h|i|j|k|l|m|n|o|p|q|r|s|t|u|v|w|x|y|z|0|1|2|3|4|5|6|7|8|9|$|¢|€|£|¥|¤|+|-|*|/|÷|=|%|‰|\"|'|#|@|&|_|(|)|,|.|;|:|¿|?|¡|!|\\|&|{|}|<|>|[|]|§|¶|µ|`|^|~|©|®|™| ";

    private static String glyphWidths = "7|7|7|7|7|7|7|7|4|7|7|7|9|8|7|7|7|7|7|8|7|7|9|7|7|7|7|7|6|7|7|5|7|7|4|5|7|4|10|7|7|7|7|6|7|6|7|7|10|7|7|7|7|6|7|7|7|7|7|7|7|7|7|7|8|8|8|7|8|6|7|7|6|6|7|9|7|4|7|10|8|7|5|5|4|4|4|4|8|8|4|4|7|4|6|6|5|5|5|5|7|8|7|4|5|7|10|10|11|4";

    public static int glyphHeight = 9;
    private static Image[] glyphImages;

    public static Image getGlyph(char character) {
        // Characters above 254 were loaded into slot 254, so they are looked up there too.
        return glyphImages[character > 254 ? 254 : character];
    }

    public static void loadGlyphs(Game root) {
        // Slots 0..254.
        glyphImages = new Image[255];

        Image fontMap = root.loadMedia("alfabet.gif");
        StringTokenizer tokens = new StringTokenizer(glyphChars, "|");

        StringTokenizer widthTokens = new StringTokenizer(glyphWidths, "|");
        int xPos = 0;
        while (tokens.hasMoreTokens()) {
            String glyph = tokens.nextToken();
            // Glyphs sit side by side from the left edge. A is cropped from x 0 to 7, B from 7 to
            // 14 and C from 14 to 21, because each width is added to xPos only after its crop.
            int w = Integer.parseInt(widthTokens.nextToken()), charCode;
            // A later entry that lands in a slot already used overwrites it. This covers both
            // codes above 254 and a character listed twice.
            if ((charCode = glyph.charAt(0)) > 254) {
                charCode = 254;
            }

            CropImageFilter filter = new CropImageFilter(xPos, 0, w,
                    glyphHeight);
            FilteredImageSource fis = new FilteredImageSource(fontMap
                    .getSource(), filter);
            Image image = root.awaitImage(root.createImage(fis));

            glyphImages[charCode] = image;
            xPos += w;
        }
    }
}
