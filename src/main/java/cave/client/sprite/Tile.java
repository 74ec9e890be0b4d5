/*
 * Holds one 16x16 map cell as a stack of layer images. It also takes drag, friction and altitude
 * from asset attributes looked up by the cell's ids. load picks which layers to refresh, and
 * loadLayer reads the attributes and chooses each image from the "dungeon" or "village" sheet by
 * id range. Drawing goes through paintLayers, where the layer-4 id decides whether the upper
 * layers go to the first or second extra graphics. paint itself draws nothing.
 */
package cave.client.sprite;

import cave.client.Game;
import cave.client.GameView;
import cave.client.media.EditorFrame;
import cave.game.TileMap;
import cave.asset.AttributeMap;
import cave.asset.SimpleAssetLoader;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.util.HashSet;

/**
 * A 16x16 tile built from images on multiple layers.
 */
public final class Tile extends Sprite {

  /**
   * There is one image per layer. An entry stays null when the layer id is zero or negative, or
   * when no sprite was found.
   */
  private Image[] images = new Image[TileMap.layerSize]; // layers
  public int altitude;
  public String name;
  public short[] tileIds;
  /** the id on the base layer */
  public short baseTile;
  /**
   * These are two lookup sets of tile ids kept as strings, filled once when the class loads.
   */
  private static HashSet[] idSets = new HashSet[2];

  private static String[] lowIds = {
    "447","448","449","474","475","476","501","502","503",
    "527","528","529",
    "549","550","551"
  };
  private static String[] highIds = {
    "613",
    "636","660","631","632","633","642","643","644",
    "645","646","647","655","656","657","665","666",
    "766","667","668","767","684","688","682","690",
    "727","728","729",
    "750","751","752",
    "770","771","772","792","794","793",
    "677"
  };

  static {
    idSets[0] = new HashSet();
    idSets[1] = new HashSet();
    for(int i = 0; i < Tile.lowIds.length; i++) {
      idSets[0].add(Tile.lowIds[i]);
    }
    for(int i = 0; i < Tile.highIds.length; i++) {
      idSets[1].add(Tile.highIds[i]);
    }
  }
  
  public static boolean isHighId(String type) {
    // The lookup is by string, so a numeric id must be turned to text first, for example "613".
    return idSets[1].contains(type);
  }

  public Tile(int entryId) {
    super(entryId);
    this.width = 16;
    this.height = 16;
  }

  /**
   * A negative layer resets the physics values and reloads every layer. Layer 0 drops all images
   * above it and reloads only the base. Any other layer reloads just itself. The layer passed in
   * is returned unchanged.
   */
  public final byte load(GameView game, short[] ids, byte layer) {
    this.baseTile = ids[0];
    // The caller's array itself is kept, and loadLayer and paintLayers read ids from it later.
    this.tileIds = ids;

    if(layer < 0) {
      drag = 0;
      friction = 0;
      altitude = 0;
    }
    if(layer < 0) {
      for(byte i = 0; i < TileMap.layerSize; i++) {
        loadLayer(game, ids, i);
      }
    } else {
      if(layer == 0) {
        for(byte i = 1; i < TileMap.layerSize; i++) {
          images[i] = null;
        }
      }
      loadLayer(game, ids, layer);
    }
    return layer;
  }

  private void loadLayer(GameView game, short[] ids, byte layer) {
    images[layer] = null;

    // load attributes, none for base ids 6 and 7
    AttributeMap map = (ids[0] == 6 || ids[0] == 7) ? null : SimpleAssetLoader.getEntry(ids[layer]);
    if(map != null) {
      float resistance = map.getFloat("resistance", 100);
      float friction = map.getFloat("friction", 100);
      int altitude = map.getInt("altitude");
      // Resistance and friction default to 100 when missing. A negative value leaves the earlier
      // value in place, so layers loaded later override earlier ones only with values of zero or
      // more.
      if(resistance > -0.009) {
        this.drag = resistance;
      }
      if(friction > -0.009) {
        this.friction = friction;
      }
      if(altitude > -0.009) {
        this.altitude = altitude;
      }
    }
    
    if(tileIds[layer] > 0) {
      // Ids at or above dungeonIdOffset index the dungeon sheet after the offset is subtracted, so
      // offset+5 gives dungeon sprite 5. Positive ids below the offset index the village sheet
      // directly.
      if(tileIds[layer] > EditorFrame.dungeonIdOffset-1) {
        this.images[layer] = Game.getSprite("dungeon", tileIds[layer]-EditorFrame.dungeonIdOffset);
      } else {
        this.images[layer] = Game.getSprite("village", tileIds[layer]);
      }
    } 
  }

  @Override
  public final void dispose() {/*dummy*/}
  @Override
  public final void playSound() {/*dummy*/}
  @Override
  public final void update(GameView game) {/*dummy*/}
  @Override
  public final void paint(Graphics g) {/*dummy*/}

  /**
   * Indexes 0 to 9 are read here, so images needs at least ten entries and tileIds at least five.
   */
  public final void paintLayers(Graphics g, Graphics2D g1, Graphics2D g2) {
    if(images != null) {
      if(images[0] != null)
        g.drawImage(images[0], (int)this.x, (int)this.y, null);
      if(images[1] != null)
        g.drawImage(images[1], (int)this.x, (int)this.y, null);
      if(images[2] != null)
        g.drawImage(images[2], (int)this.x, (int)this.y, null);
      // custom depth rules for higher detail 
      Graphics2D upper = g1;
      // When the layer-4 id is 586 to 591 or 611 to 800, layer 3 goes to g1 and layers 4 to 9 go
      // to g2. For any other id, layers 3 to 9 all go to g1.
      if((tileIds[4] > 585 && tileIds[4] < 592) ||
         (tileIds[4] > 610 && tileIds[4] < 801)) { 
        upper = g2;
        if(images[3] != null) {
          g1.drawImage(images[3], (int)this.x, (int)this.y, null);
        }
      } else {
        if(images[3] != null) {
          upper.drawImage(images[3], (int)this.x, (int)this.y, null);
        }
      }
      // custom depth rules for higher detail 
      if(images[4] != null)
        upper.drawImage(images[4], (int)this.x, (int)this.y, null);
      if(images[5] != null)
        upper.drawImage(images[5], (int)this.x, (int)this.y, null);

      if(images[6] != null)
        upper.drawImage(images[6], (int)this.x, (int)this.y, null);
      if(images[7] != null)
        upper.drawImage(images[7], (int)this.x, (int)this.y, null);

      if(images[8] != null)
        upper.drawImage(images[8], (int)this.x, (int)this.y, null);
      if(images[9] != null)
        upper.drawImage(images[9], (int)this.x, (int)this.y, null);
    }
  }

  @Override
  public final String toString() {
    // The base id, friction and drag are shown, which are the values loadLayer sets.
    return "Tile: " + baseTile + " " + friction + " " + drag;
  }

}
