/*
 * Shows typed or assigned text as bitmap-font glyphs drawn straight into an ARGB buffer. Each
 * accepted letter is also linked into a doubly linked list. Keys come through typeKey or
 * typeString, go to appendLetter, and drawChar places each glyph at the cursor, wrapping the last
 * word through newLine when it would pass the right margin. In resizable mode every change recrops
 * the buffer into image, so the size reported and painted follows the text written so far.
 * showText, update and the waiting flag together show a text for delayFrames frames and then clear
 * it, or re-show it when keepText is set. With a history attached, a press toggles the clicked
 * word in that list.
 */
package cave.client.sprite;

import cave.client.BitmapFont;
import cave.client.Game;
import cave.client.GameView;
import cave.client.ServerConnection;
import cave.game.Handle;
import cave.game.Node2;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.io.IOException;
import java.util.Vector;

/**
 * Letters are drawn into an ARGB buffer as they arrive and kept in a doubly linked list from head
 * to tail; each letter keeps the x/y it was drawn at, which word picking and erasing
 * rely on.
 */
public final class TextBox extends Widget {

  /**
   * The cursor is the top-left pixel where the next glyph goes. A 3-pixel margin is kept on the
   * left, right and top, so clear() sets it back to 3,3.
   */
  private int cursorX = 3;
  private int cursorY = 3;
  /**
   * This is the widest right edge reached on any line already wrapped. cropBuffer uses it so a
   * short current line doesn't crop away longer lines above it.
   */
  private int wrapX;
  private String pendingText;

  private Graphics2D graphics;

  private BufferedImage buffer;
  private Image image;

  private Vector history;
  private java.lang.Character fixedChar;
  private int delayFrames;
  private int pendingCooldown;
  private boolean keepText;
  private boolean waiting;
  private boolean resizable;
  private boolean showCursor;
  private boolean notify;
  private boolean showBorder;
  private Node2 head;
  private Node2 tail;

  /** 1 line textbox */
  public TextBox(Game game, int width) {
    this(game, width, 1, false);
  }
  
  /** scalable textbox */
  public TextBox(Game game, int width, int height) {
    this(game, width, height, true);
  }
  
  /** 
   * Variable height textbox.
   * Multiple line support for buffered mode.
   */
  public TextBox(Game game, int width, int height, boolean resizable) {
    this(game, width, height, resizable, game.nextId());
  }
  
  /** 
   * Variable height textbox with fixed mode.
   * Multiple line support for buffered mode.
   */
  public TextBox(Game game, int width, int height, boolean resizable, int uid) {
    super(uid, game);
    this.resizable = resizable;
    this.width = width;
    // The height argument is a count of lines, and it becomes pixels here. Three lines give
    // 3*glyphHeight+6, which is the top and bottom margins plus the text rows.
    this.height = height*BitmapFont.glyphHeight+6;
    buffer = new BufferedImage(width, this.height, BufferedImage.TYPE_INT_ARGB);
    if(buffer != null) {
      graphics = (Graphics2D)buffer.getGraphics();
    }
    // A resizable box paints a cropped copy of the buffer. A fixed box paints the buffer itself at
    // full size, and only a fixed box is made selectable.
    if(resizable) {
      System.out.println("resize "+width+" "+this.height);
      cropBuffer();
    } else {
      System.out.println("NOTresize "+width+" "+this.height);
      image = buffer;
      selectable = true;
    }
    // setColor also runs clear(). That call sets the cursor and the empty list before anything is
    // typed.
    setColor(0xFFFFFFFF);
  }
  
  /** Send the text to the host when dragged */
  public final void setNotify(boolean notify) {
    this.notify = notify;
  }

  public final boolean isReady() {
    // This is true when nothing is written or when the box is waiting out its display delay.
    if(tail == null || waiting)
      return true;
    return false;
  }
  
  public final void enableKeepText(boolean keepText) {
    this.keepText = keepText;
  }

  public final void setColor(int color) {
    if(graphics != null) {
      graphics.setColor(new Color(color));
      clear();
    }
  }
  
  public final void setCooldown(int millis) {
    // A cooldown is stored only when no delay is counting down.
    if(delayFrames == 0)
      pendingCooldown = millis;
  }

  public final void setFixedChar(char fixedChar) {
    this.fixedChar = fixedChar;
  }

  public final void setShowCursor(boolean showCursor) {
    this.showCursor = showCursor;
  }

  public final void setShowBorder(boolean showBorder) {
    this.showBorder = showBorder;
  }

  public final void setDelay(int delay) {
    delayFrames = delay;
  }
  
  public final void setHistory(Vector history) {
    this.history = history;
  }

  @Override
  public final Dimension getSize() {
    // The size comes from image, not from width and height, so a resizable box reports its cropped
    // size.
    return new Dimension(image.getWidth(null),image.getHeight(null));
  }

  @Override
  public final int getWidth() {
    return image.getWidth(null);
  }
  
  @Override
  public final int getHeight() {
    return image.getHeight(null);
  }

  /** 
   * Test if the Actor has the point (x,y) included.
   */
  @Override
  public final boolean contains(int x, int y) {
    Dimension size = getSize();
    if(x>=this.x && y>=this.y && 
       x<=this.x+size.width && y<=this.y+size.height) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public final void write(Sprite selected) {
  }  

  @Override
  public final String getLabel() {
    return getText();
  }

  /**
   * Sends the text to the host and toggles the clicked word in the history.
   */
  @Override
  public final void onPress(int tx, int ty) {
    // The host is told the full text before any word is picked, and this happens even when the
    // press misses every letter.
    if(host != null && notify)
      host.onMessage(getText());
    if(history != null) {
      // The press is turned into buffer coordinates, which are the coordinates stored in each
      // letter.
      int x = (int)(tx-this.x);
      int y = (int)(ty-this.y);
      Node2 node = head;
      while(node != null) {
        if(node.item.contains(x,y)) {
          Node2 at = node;
          // Id 11 is a line break; from it the walk goes up to two letters back onto the previous
          // word.
          for(int i = 0; node.item.id == 11 && i < 2 && at.prev != null; i++)
            at = at.prev; // step back from the line break
          // This walks back to the first letter of the word, stopping after a space (32) or a line
          // break (11).
          while(at.prev != null) {
            if(   at.prev.item.id == 11 
               || at.prev.item.id == 32) 
              break;
            at = at.prev;
          }
          StringBuffer buf = new StringBuffer("");
          // XOR mode draws each glyph of the word again in red. A second press on the same word
          // flips the pixels back, which matches the word being removed from history on that
          // press.
          graphics.setXORMode(new Color(0xFFFF0000));
          while(at != null) {
            if(at.item.id == 32 || at.item.id == 11) 
              break;
            buf.append((char)at.item.id);
            Image image = BitmapFont.getGlyph((char)at.item.id);
            graphics.drawImage(image, (int)at.item.x, (int)at.item.y, null);
            at = at.next;
          }
          graphics.setPaintMode();
          String str = buf.toString();
          if(history.contains(str)) 
            history.removeElement(str);
          else 
            history.addElement(str);
          if(resizable)
            cropBuffer();
          return;
        }
        node = node.next;
      }
    }
  }
  
  @Override
  public final void onMove(int x, int y) {
    return;
  }
  
  /**
   * Handle writing all at once from TextField.
   */
  public final void typeString(String string) {
    for(int i = 0; i < string.length(); i++) 
      typeKey(string.charAt(i));
  }

  /**
   * Handle a newly written letter.
   */
  @Override
  public final void typeKey(int code) {
    // Only codes 1 to 254 are accepted, and anything else is dropped without being drawn.
    if(code > 0 && code < 255) {
      Handle letter = new Handle(code);
      appendLetter(letter);
    }
  }
    
  private void appendLetter(Handle letter) {
    // When a timed text is still waiting, the first new key clears it before drawing.
    if(waiting) {
      clear();
      waiting = false;
    }
    // A letter that can't be drawn (no glyph, or no room left) is never linked. This keeps the
    // list in step with the buffer.
    if(drawChar(letter)) {
      if(this.tail == null) {
        tail = new Node2(letter);
        head = tail;
      } else {
        Node2 node = new Node2(letter);
        node.prev = tail;
        tail.next = node;
        tail = node;
      }
    }
  }

  @Override
  public final void deleteChar() {
    waiting = false;
    if(this.tail != null) {
      Handle l = this.tail.item;
      // The cursor moves back to where the last letter was drawn, so the next key takes its place.
      setCursor((int)l.x,(int)l.y);
      // The Clear composite makes those pixels fully transparent instead of painting the current
      // color over them.
      graphics.setComposite(AlphaComposite.Clear);
      graphics.fillRect(this.cursorX, this.cursorY, l.width, BitmapFont.glyphHeight);
      graphics.setComposite(AlphaComposite.Src);
      if(resizable)
        cropBuffer();
      this.tail = this.tail.prev;
      if(this.tail == null)
        head = null;
      else
        this.tail.next = null;
    }
  }

  /**
   * Returns the written text, or an empty string while waiting.
   */
  public final String getText() {
    // While a timed text waits, callers get an empty string even though letters are still linked.
    if(waiting)
      return "";
    StringBuffer buf = new StringBuffer();
    Node2 node = head;
    while(node != null) {
      buf.append((char)node.item.id);
      node = node.next;
    }
    return buf.toString();
  }

  /**
   * Writes a text string instantly.
   */
  public final void showText(String text) {
    // The text is stored for re-showing only when no delay is running at the time of the call.
    if(keepText && delayFrames == 0)
      pendingText = text;
    clear();
    typeString(text);
    // Waiting is set only after typing. Setting it earlier would make appendLetter clear the box
    // before every letter.
    if(resizable && delayFrames > 0) {
      waiting = true;
    }
  }

  private boolean drawChar(Handle letter) {
    Image image;
    // When fixedChar is set, every letter is drawn as that one glyph, but the letter keeps its
    // real id, so getText still returns the real text.
    if(fixedChar == null) {
      image = BitmapFont.getGlyph((char)letter.id);
    } else { // dots
      image = BitmapFont.getGlyph(fixedChar.charValue());
    }
    // A letter with no glyph, other than a line break, is reported over the connection and
    // rejected.
    if(image == null && letter.id != 11) {
      try {
        ServerConnection client = game.getClient();
        if(client != null) {
          System.out.println("ERROR? "+letter);
          client.sendDirection((byte)letter.id);
        }
      } catch(IOException e) {
      }
      return false;
    }
    if(image != null) {
      letter.width = image.getWidth(null);
    } else {
      // A line break has no glyph. Its width is set to one pixel more than the room left on the
      // line, which forces the wrap check below. With width 100 and cursorX 40 it gets 58 against
      // 57 pixels of room.
      letter.x = cursorX;
      letter.y = cursorY;
      letter.width = width-cursorX-3+1;
    }
    if(letter.width > (width-cursorX-3)) {
      // A letter that won't fit on the last line is dropped. In a two-line box (height
      // 2*glyphHeight+6), a wrap from the second line gives 3+2*glyphHeight+6, which is never
      // below the height, so letters stop there.
      if((cursorY+BitmapFont.glyphHeight+6) >= height) {  // ignore overflow 
        return false;
      } else {
        newLine();
      }
    } 
    if(image != null) {
      letter.x = cursorX;
      letter.y = cursorY;
      try {
        graphics.drawImage(image, (int)letter.x, (int)letter.y, null);
      } catch(Throwable e) {
        System.out.println("Couldn't draw letter: "+image);
      }
      cursorX += letter.width;
    }
    if(resizable)
      cropBuffer();
    return true;
  }

  /**
   * This runs before the letter that overflowed is drawn, so that letter lands after the word
   * moved down.
   */
  private void newLine() {
    System.out.println("newLine "+width+" "+height+" "+showCursor);
    setCursor(3,cursorY+=BitmapFont.glyphHeight);
    Node2 node = this.tail;
    // Search back for a space on the line just left; without one (a single long word or a line
    // break) nothing moves and wrapX takes the right edge of the last letter. In an empty box
    // there is nothing to move.
    if(node == null)
      return;
    // The walk back stops at the first space. It stops early at the list start or at a letter on a
    // line above the one just left.
    while(node.item.id != 32) {
      node = node.prev;
      if(node == null || node.item.y < cursorY-BitmapFont.glyphHeight) {
        wrapX = (int)(this.tail.item.x+this.tail.item.width+3);
        return;
      }
    }
    // wrapX becomes the space's x+2 when that is further right than before.
    if(node.item.x+3-1 > wrapX)
      wrapX = (int)(node.item.x+3-1);
    // erase the last word and push it to the new line
    graphics.setComposite(AlphaComposite.Clear);
    // Everything after the space on the line just left is erased before the word is drawn again
    // one line lower.
    graphics.fillRect((int)(node.item.x+node.item.width), cursorY-BitmapFont.glyphHeight, width-3, BitmapFont.glyphHeight);
    graphics.setComposite(AlphaComposite.Src);
    node = node.next;
    while(node != null) {
      // The moved letters get new stored positions. Word picking and deleteChar read these
      // positions later.
      node.item.x = cursorX;
      node.item.y = cursorY;
      Image image = BitmapFont.getGlyph(fixedChar == null ? (char)node.item.id : fixedChar.charValue());
      graphics.drawImage(image, (int)node.item.x, (int)node.item.y, null);
      cursorX += node.item.width;
      node = node.next;
    }
  }

  private void setCursor(int x, int y) {
    this.cursorX = x;
    this.cursorY = y;
  }
  
  @Override
  public final void clear() {
    waiting = false;
    wrapX = 0;
    head = null;
    tail = null;
    setCursor(3,3);
    if(graphics != null) {
      graphics.setComposite(AlphaComposite.Clear);
      graphics.fillRect(0, 0, width, height);
      graphics.setComposite(AlphaComposite.Src);
    }
    if(resizable)
      cropBuffer();
  }

  private void cropBuffer() {
    // The crop keeps the 3-pixel margin past the cursor and one full glyph row below it. On a
    // later line with cursorX 40 and wrapX 90, the crop is 90 pixels wide.
    int cropWidth = cursorX+3;
    int cropHeight = cursorY+BitmapFont.glyphHeight+3;
    if(cursorY > 3 && cropWidth < wrapX) 
      cropWidth = wrapX;
    if(buffer != null) {
      CropImageFilter filter = new CropImageFilter(0, 0, cropWidth, cropHeight);
      FilteredImageSource source = new FilteredImageSource(
        buffer.getSource(), 
        filter
      );
      // The cropped image is a new image over the same buffer pixels, rebuilt after every change
      // in resizable mode.
      image = game.createImage(source);
    }
  }

  /** Forces recreation of image cache */
  @Override
  public final void dispose() {
    if(buffer != null) {
      buffer.flush();
    }
    if(image != null) {
      image.flush();
    }
  }

  @Override
  public final void playSound() {
  }

  @Override
  public final void update(GameView game) {
    // Each frame counts down delayFrames. When it reaches zero the box is cleared, and with
    // keepText the stored text is typed again.
    if(waiting) {
      if(delayFrames > 0) {
        delayFrames--;
        return;
      }
      clear();
      if(keepText) {
        showText(pendingText);
        if(pendingCooldown!=0) {
          setCooldown(pendingCooldown);
        }
      }
    }
  }

  @Override
  public final void paint(Graphics g) {
    // An empty resizable box draws nothing, so no outline or bar appears either.
    if(resizable && tail==null) {
      return;
    }
    if(image != null)
      g.drawImage(image, (int)x, (int)y, null);
    // A vertical bar one glyph tall is drawn at the cursor. This happens for an enabled,
    // fixed-size box with showCursor on and no history, or whenever showBorder is on.
    if((enabled && showCursor && history == null && !resizable) || showBorder) {
      g.setColor(new Color(0xFF000000));
      g.drawLine(
        (int)(x+cursorX),
        (int)(y+cursorY),
        (int)(x+cursorX),
        (int)(y+cursorY+BitmapFont.glyphHeight-1)
      );
    }
    // The outline follows image's size, so in resizable mode it wraps the cropped text area.
    if(showCursor) {
      g.setColor(new Color(0xFF000000));
      g.drawRect((int)x,(int)y, image.getWidth(null)-1,image.getHeight(null)-1);
    }
  }

}
