package cave.client.media;

import cave.asset.AssetLoader;
import cave.asset.AttributeMap;
import cave.client.Game;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

/**
 * A square thumbnail for one editor entry, drawn at double scale with a border. A press selects it
 * in the owning editor.
 */
public final class EntryPanel extends JPanel implements MouseListener
{

    /**
     * this panel stores an asset loader entry picture
     */
    public
    EntryPanel(EditorFrame parent, Game game, String categoryName,
               int entryId)
    {
        addMouseListener(this);

        owner = parent;
        category = categoryName;
        id = entryId;

        // retrieve image
        if (id == 0 || id == 6 || id == 7 || id == 49 || id == 824 || id == 854
                || id == 877 || id == 1141)
        {
            // Each branch sets id before the later tests run. Since 801, 97 and 100 match no later
            // test, exactly one branch applies. A mapping whose new id equals a later tested value
            // would run two branches.
            if (id == 0)
            {
                image = Game.getSprite("dungeon", 1);
                id = 801;
            }
            if (id == 6)
            {
                image = Game.getSprite("village", 97);
                id = 97;
            }
            if (id == 49)
            {
                image = Game.getSprite("village", 49);
                id = 49;
            }
            if (id == 7)
            {
                image = Game.getSprite("village", 100);
                id = 100;
            }
            if (id == 824)
            {
                image = Game.getSprite("dungeon", 24);
                id = 824;
            }
            if (id == 854)
            {
                image = Game.getSprite("dungeon", 54);
                id = 854;
            }
            if (id == 877)
            {
                image = Game.getSprite("dungeon", 77);
                id = 877;
            }
            if (id == 1141)
            {
                image = Game.getSprite("dungeon", 341);
                id = 1141;
            }
        }
        else
        {
            // load the image named by the asset entry
            AttributeMap entry = AssetLoader.getEntry(id);
            // Ids outside the fixed set need an asset entry, because image is used below without a
            // null check.
            if (entry != null)
            {
                String name = entry.getString("name");
                if (entry.getBoolean("frame"))
                {
                    // A framed entry named "door" loads "door_C.gif".
                    name += "_C";
                }
                image = game.loadMedia(name + ".gif");
            }
        }

        // make square the image if it's rectangular
        if (image.getWidth(null) > image.getHeight(null))
        {
            // An image wider than it is tall keeps its leftmost square, so 48x16 becomes 16x16.
            // Taller images are left as they are.
            CropImageFilter cropFilter =
                    new CropImageFilter(
                    0, // x off
                    0, // y off
                    image.getHeight(null),  // width to fit
                    image.getHeight(null)); // height to fit
            // Waiting makes the width and height below real values rather than -1. The panel is
            // then (side + 4) * 2 each way, so a 16x16 image gives 40x40.
            image = game.awaitImage(game.createImage(
                    new FilteredImageSource(image.getSource(),
                                            cropFilter)));
        }

        // store size
        size = new Dimension(
                (image.getWidth(null) + 4) << 1,
                (image.getHeight(null) + 4) << 1);
    }

    public
    EntryPanel(EditorFrame parent, Game game, String categoryName,
              int entryId, String base64Image)
    {
        addMouseListener(this);

        owner = parent;
        category = categoryName;
        id = entryId;

        // load image from base64 encoded image
        try
        {
            // Data that does not decode leaves the entry without an image, at the size of its
            // border alone.
            image = ImageIO.read(
                    new ByteArrayInputStream(Game.decodeBase64(base64Image)));
            if (image == null)
            {
                throw new IOException("no image for entry " + id);
            }

            // make square the image if it's rectangular
            if (image.getWidth(null) > image.getHeight(null))
            {
                CropImageFilter cropFilter =
                        new CropImageFilter(
                        0, // x off
                        0, // y off
                        image.getHeight(null),  // width to fit
                        image.getHeight(null)); // height to fit
                image = game.awaitImage(game.createImage(
                        new FilteredImageSource(image.getSource(),
                                                cropFilter)));
            }

            // store size
            size = new Dimension(
                    (image.getWidth(null) + 4) << 1,
                    (image.getHeight(null) + 4) << 1);
        }
        catch (IOException error)
        {
            error.printStackTrace();
            size = new Dimension(4 << 1, 4 << 1);
        }
    }

    /**
     * @return the size of the entry panel
     */
    public final Dimension size()
    {
        return size;
    }

    /**
     * @return minimum size of panel to hold Image
     */
    public final Dimension minimumSize()
    {
        return size;
    }

    /**
     * @return preferred size of panel to hold Image
     */
    public final Dimension preferredSize()
    {
        return size;
    }

    /**
     * @return id represented by entry
     */
    public final int getId()
    {
        return id;
    }

    /**
     * selects or deselects the entry
     * @param selected whether the entry should be selected
     */
    public final void setSelected(boolean selected)
    {
        this.selected = selected;
        repaint(); // draw selection rectangle
    }

    /**
     * selects this entry in the editor
     * @param event the mouse event
     * @param x the x coordinate of the mouse
     * @param y the y coordinate of the mouse
     * @return whether the event was handled
     */
    public final boolean mouseDown(Event event, int x, int y)
    {
        // Both this and mousePressed select the entry; selecting the same entry twice leaves it
        // selected.
        owner.selectEntry(this);

        return false;
    }

    /**
     * only presses select the entry
     */
    public final void mouseClicked(MouseEvent event){}
    public final void mouseEntered(MouseEvent event){}
    public final void mouseExited(MouseEvent event){}
    public final void mousePressed(MouseEvent event)
    {
        owner.selectEntry(this);
    }
    public final void mouseReleased(MouseEvent event){}

    /**
     * draws the entry panel
     */
    public final void paint(Graphics graphics)
    {
        // draw at double scale, shifted by half a pixel
        Graphics2D graphics2D = (Graphics2D) graphics;
        // Coordinates below are in image pixels, and each becomes 2x2 on screen. The 0.5 shift
        // moves the drawing by one screen pixel.
        graphics2D.scale(2.0, 2.0);
        graphics2D.translate(0.5, 0.5);

        // draw image inset, with a pixel border
        if (selected)
        {
            // fill the background in gray
            graphics2D.setColor(new Color(0x666666));
            graphics2D.fillRect(0, 0, size.width, size.height);
            graphics2D.setColor(new Color(0x000000));
            graphics2D.drawRect(0, 0, size.width, size.height);
            // When selected, the image sits one image pixel lower and further right than when
            // unselected.
            graphics2D.drawImage(image, 3, 3, null);
        }
        else
        {
            graphics2D.setColor(new Color(0x666666));
            graphics2D.drawRect(0, 0, size.width, size.height);
            graphics2D.setColor(new Color(0x000000));
            // Unselected entries get two outlines, gray and then black, one pixel apart.
            graphics2D.drawRect(-1, -1, size.width, size.height);
            graphics2D.drawImage(image, 2, 2, null);
        }
    }

    /**
     * texture image
     */
    private Image image;

    /**
     * id of the entry
     */
    private int id;

    /**
     * category of the entry
     */
    public String category;

    /**
     * size of the entry
     */
    private Dimension size;

    /**
     * selection flag
     */
    private boolean selected;

    /**
     * the main editor frame that created this panel
     */
    private EditorFrame owner;

}
