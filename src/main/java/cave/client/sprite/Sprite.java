package cave.client.sprite;

import cave.client.Game;
import cave.client.GameView;
import cave.client.InputListener;
import cave.client.media.Rect;
import cave.client.media.SoundPlayer;
import cave.game.Actor;
import cave.asset.AssetLoader;
import cave.asset.AttributeMap;

import java.awt.Dimension;
import java.awt.Graphics;
import java.io.BufferedInputStream;
import java.util.Random;
import java.util.zip.GZIPInputStream;

/**
 * Actor that also takes pointer input; a drag only starts when setDraggable(true) was called and
 * the press lands inside contains.
 */
public abstract class Sprite extends Actor implements InputListener {
  private int sourceX;   // offset for source image
  private int sourceY;
  private int targetX;   // offset for target grid
  private int targetY;
  private boolean draggable; // set to allow drag
  protected boolean dragging; // is it being dragged
  /** whole-pixel hover offset the sprite is drawn with */
  public float screenHover;
  private Random random = new Random();
  
  public Sprite(int entryId) {
    super(0, entryId);
  }
  
  public Sprite(int entryId, int uid) {
    super(entryId, uid);
    // Without an asset entry the source and target offsets stay 0, so getBounds uses only the
    // position and size.
    AttributeMap data = AssetLoader.getEntry(entryId);
    if(data != null) {
      sourceX = data.getInt("sx");
      sourceY = data.getInt("sy");
      targetX = data.getInt("tx");
      targetY = data.getInt("ty");
    } else {
      System.out.println("Data "+entryId+" is null.");
    }
  }
  
  private static String license = "Hero engine asset license 2024: Do not use assets outside of the Hero engine. You need a Hero engine source/commercial license to redistribute these as part of modifications to the Hero engine. Do not "+
    "redistribute assets without scrambling with this text.";
  /** Key used by KeyedInputStream to unscramble assets. */
  public static byte[] key;

  static {
    "makers-games.example".getBytes();
    "makers-shop.example".getBytes();
    "Jane Doe, John Roe and Sample Sound Co".getBytes();
    // The key is the license text encoded with the platform default charset, and KeyedInputStream
    // subtracts it from every asset byte; any change to that text or charset changes how every
    // scrambled asset reads back.
    key = license.getBytes();
  }
  
  public Weapon getWeapon() {
    return null;
  }

  public void hurt() {/*override*/}

  public void reset() {/*override*/}

  /**
   * Tells if it can be grabbed by the mouse and moved.
   */
  public final void setDraggable(boolean isDragable) {
    draggable = isDragable;
  }
  
  public final boolean isFacingUp() {
    // Direction 1 is up and 2 is down; any other value is neither.
    if(direction == 1)
      return true;
    else
      return false;
  }
  
  public final boolean isFacingDown() {
    if(direction == 2)
      return true;
    else
      return false;
  }
  
  /**
   * Starts dragging when the point is inside and the sprite is draggable.
   */
  @Override
  public boolean onMouseDown(int x, int y) {
    if(this.contains(x,y)) {
      if(draggable) {
        // During a drag posX/posY hold the grab offset inside the sprite rather than a world
        // position; a press at 50 with x 40 stores 10, so a later move to 70 puts x at
        // 60 with no jump.
        posX = x-this.x;
        posY = y-this.y;
        dragging = true;
      }
      return true;
    }
    return false;
  }  

  /**
   * Moves the sprite while it is dragged, keeping it inside the view.
   */
  @Override
  public boolean onMouseDrag(int x, int y) {
    if(dragging) {
      this.x = x-(int)posX;
      this.y = y-(int)posY;
      // Left and top are clamped before right and bottom, so a sprite wider or taller than the
      // view ends up at a negative screen coordinate.
      if(this.x<0) this.x = 0;
      if(this.y<0) this.y = 0;
      if(this.x>GameView.screenWidth-getWidth()) this.x = GameView.screenWidth-getWidth();
      if(this.y>GameView.screenHeight-getHeight()) this.y = GameView.screenHeight-getHeight();
    }
    return dragging;
  }

  /**
   * Ends a drag; posX/posY go back from the grab offset to the position the sprite was dropped at.
   */
  @Override
  public boolean onMouseUp(int x, int y) {
    if(draggable) {
      dragging = false;
      posX = this.x;
      posY = this.y;
    }
    return true;
  }

  /** Frees up resources in use (image) */
  public abstract void dispose();

  public void tint(Game game, int color) {
  }
  
  /**
   * Also keeps x/y in sync with the position.
   */
  @Override
  public void setPosition(int x, int y) {
    super.setPosition(x, y);
    this.x = x;
    this.y = y;
  }
  
  public Dimension getSize() {
    return new Dimension(width,height);
  }
  
  /**
   * Test if the sprite's bounds include the point (x,y).
   */
  @Override
  public boolean contains(int x, int y) {
    // Right and bottom edges are inclusive, so the hit area is one pixel wider and taller than
    // width by height.
    if(x>=this.x && y>=this.y && 
       x<=this.x+width && y<=this.y+height) {
      return true;
    } else {
      return false;
    }
  }
  
  /** 
   * True when the bounds overlap and the depths differ by less than 5.
   */
  public final boolean overlaps(Sprite o) {
    Rect otherBounds = o.getBounds();
    Rect bounds = getBounds();

    // Rectangles that only share an edge do not overlap; depths 10 and 14 can overlap, 10 and 15
    // cannot.
    if(otherBounds.x >= bounds.x + bounds.width ||
       otherBounds.y >= bounds.y + bounds.height ||
       otherBounds.x + otherBounds.width <= bounds.x ||
       otherBounds.y + otherBounds.height <= bounds.y ||
       !(depth > o.depth-5 && depth < o.depth+5)) { 
      return false;
    } else {
      return true;
    }
  }

  /** 
   * Plays a random dirt sound placed by the sprite's position.
   */
  public void playSound() {
    try {
      int choice = random.nextInt(10);
      // Picks one of ten files, dirt_1 to dirt_10.
      choice = choice+1;
      String name = "/sound/dirt_"+choice+".hz";
      System.out.println(name);
      // The resource bytes are unscrambled before they are gunzipped; a missing resource or bad
      // data lands in the catch, prints a trace and plays nothing.
      SoundPlayer player = 
        new SoundPlayer(new GZIPInputStream(
          new KeyedInputStream(new BufferedInputStream(
            Game.class.getResourceAsStream(name)
          ))
        ));
      System.out.println(posX+" "+(posX-96)/96);//XXX debug
      System.out.println(posY+" "+(posY-96)/96);//XXX debug
      // posX 288 maps to (288-96)/96 = 2.
      player.playAt((posX-96)/96,(posY-96)/96);
    } catch(Exception e) {
      e.printStackTrace();
    }
  }
  
  public int getWidth() {
    return width;
  }
  
  public int getHeight() {
    return height;
  }
  
  public final Rect getBounds() {
    // Bounds use the next position (position plus velocity), stretched by the source offset and
    // then moved by the target offset.
    Rect bounds = new Rect((int)(posX+velX), (int)(posY+velY), width, height);
    bounds.stretch(sourceX,sourceY);
    bounds.move(targetX,targetY);
    return bounds;
  }

  public abstract void update(GameView game);

  public abstract void paint(Graphics g);

  @Override
  public String toString() {
    return "SPRITE: id="+uid+" x="+x+" y="+y+" width="+width+
      " height="+height+" dx="+velX+" dy="+velY+" speed="+maxSpeed;
  }

}
