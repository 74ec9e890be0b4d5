package cave.client.sprite;

import cave.asset.AssetLoader;
import cave.asset.AttributeMap;
import cave.client.Game;
import cave.client.GameView;
import cave.client.ServerConnection;

import java.io.IOException;

/**
 * Contains the data for consumeable items.
 */
public final class Pickup extends AnimatedSprite {
    /**
     * The item type in the hierarchy.
     */
    private int dataId;

    /**
     * The amount picked up by the player.
     */
    private int quantity;

    /**
     * The item label used in the interface.
     */
    private String label;

    /**
     * Can this item be picked up?
     */
    private boolean pickupable;

    /**
     * Can this item be pushed?
     */
    private boolean pushable;
    
    /**
     * Constructs a pick up item in memory.
     *
     * @param type The constant for this pickup type.
     * @param uid The network id.
     * @param quantity The quantity of the pickup.
     * @param label String representation for pickup.
     * @param game The game interface that contains this pickup.
     */
    public Pickup(int type, int uid, int quantity, String label, Game game) {
        this(type, uid, quantity, game);

        // Only this constructor sets a label; otherwise it stays null.
        this.label = label;
    }

    /**
     * Helper for constructor chaining.
     *
     * @param type The pickup's data ID.
     * @param uid The network id.
     * @param quantity The number in the pick up.
     * @param game The interface that is the parent.
     */
    private Pickup(int type, int uid, int quantity, Game game) {
	super(type, uid);
	this.dataId = type;
	this.quantity = quantity;

	//contains pick up data
	AttributeMap attr;
	// With no entry the constructor stops early, leaving frames unset and the pickup neither
	// pickupable nor pushable.
	if((attr = AssetLoader.getEntry(type)) != null) 
	    loadFrames(game, game.loadMedia(attr.getString("name") + ".gif"));
	else {
	    System.out.println("Data "+type+" is null.");
	    return;
	}

	// Read only after the frames have loaded.
	pickupable = attr.getBoolean("pickup");
	pushable = attr.getBoolean("pushable");
    }

    /** {@inheritDoc} */
    @Override
    public final void animate(boolean forced) {
	//loop over all frames
	minFrame = 0;
	// A pickup has no directions and loops through its whole strip.
	maxFrame = frames.length - 1;
    }

    /**
     * Retrieves the quantity.
     */
    public final int getQuantity() { 
	return quantity;
    }

    /**
     * Retrieves the label.
     */
    public final String getLabel() { 
	return label;
    }

    /**
     * Interacts with the pick up object and performs action
     * appropriate for it.
     *
     * @param character Attempt to pick up the thing.
     * @param view The game view that the pick up is in.
     * @param connection The server communication line.
     *
     * @return True if the item was neither picked up nor pushed.
     */
    public final boolean interact(NamedCharacter character, GameView view, 
		    ServerConnection connection) {
	try {
	    //attempt to pick up the thing
	    if(pickupable) {
		// The item leaves the view before the take request goes out, so an IOException still
		// leaves it removed and false is returned.
		view.removeEntity(Integer.valueOf(uid));
		connection.sendTake(Integer.valueOf(uid));
		// Picking up takes precedence over pushing.
		return false;
	    }
	    //push the thing along with the character
	    else if(pushable) {
		// A pushed item takes the character's velocity and moves on its own update.
		velX = character.velX;
		velY = character.velY;
		return false;
	    }
	    else return true;
	} catch(IOException ex) {
	    ex.printStackTrace();
	}

	return false;
    }

    /**
     * Retrieves the data ID for this pickup.
     */
    public final int getDataId() {
	return dataId; 
    }

    /** {@inheritDoc} */
    @Override
    public final void update(GameView view) {
	//keep moving if pushable and not being dragged
	if(pushable && !dragging) {
	    // While dragged, a pushable item keeps the position the drag gives it.
	    move();

	    x = (int)posX;
	    y = (int)posY;
	}
	
	//update sprite animation
	super.update(view); 
    }
}
