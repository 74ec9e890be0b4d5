package cave.game;

import java.io.IOException;

import cave.client.media.Rect;
import cave.asset.AssetLoader;
import cave.asset.AttributeMap;

/**
 * A networked, animated entity. It is sent as packet type 51: an optional uid, then action,
 * velocity and a one-byte position.
 */
public class Actor extends Rect implements Packet, Cloneable {
	// basic
	public int uid;
	private boolean sendId = true;
	protected boolean moving;
	private boolean active = true;

	// animation and state
	public byte action;
	public byte prevAction;
	private int currentDelay = 3, baseDelay;

	// movement and physics
	/** max x and y speeds */
	public float maxSpeed = 100;

	private float baseSpeed;
	/** acceleration and deceleration factor */
	public float friction = 0.02f;
	/** reduces the max speed in proportion to the weight */
	public float drag = 0;

	protected float weight = 0;

	/** progress of the hover curve */
	private double phase = 1;

	/** When flying with a weight above 90, hover() is ignored. */
	protected boolean flying = false;
	public byte direction;
	private byte prevDirection;
	public float posX;
	public float posY;
	/** the y offset for hovering. it may be negative, positive, or zero. it's
	 * accumulated from a cosine curve */
	public float hoverOffset;

	public float velX;
	public float velY;

	/** @param imageId
	 *            the image id, also used to look up the actor's data
	 * @param uid
	 *            a network ID */
	public Actor(int imageId, int uid) {
		super(imageId);
		this.uid = uid;

		// Without an entry (imageId <= 0 or no data), baseSpeed stays 0, so maxSpeed becomes 0 and
		// update() cannot build up any velocity.
		if (imageId > 0) {
			final AttributeMap data = AssetLoader.getEntry(imageId);
			if (data != null) {
				baseDelay = data.getInt("delay");
				flying = data.getBoolean("flying");
				// Speed and weight default to 100 when the entry lacks them.
				baseSpeed = data.getFloat("speed", 100f);
				weight = data.getFloat("weight", 100f);

				System.out.println("YOOOO " + baseSpeed + " " + baseDelay);
			} else {
				System.out.println("Data " + imageId + " is null.");
			}
		}
		currentDelay = baseDelay;
		maxSpeed = baseSpeed;
	}

	/**
	 * After this call, write() leaves out the leading uid short. Nothing here turns it back on.
	 */
	public final void disableSendId(boolean disableSendId) {
		this.sendId = false;
	}

	@Override
	public final byte getType() {
		// 51 is the byte '3', which Connection routes to handleActor.
		return 51;
	}

	public final Integer getUid() {
		return uid;
	}

	public final boolean isMoving() {
		return this.moving;
	}

	/**
	 * Actions 1-4 are directions: they record the old direction and start moving. Action 8 starts
	 * moving. Action 6 stops movement unless it follows another 6 or a direction. Action 7 leaves
	 * moving unchanged. Any other value stops movement.
	 */
	public final void setAction(byte action) {
		if (action != 1 && action != 2 && action != 3 && action != 4) {

			if (action == 8) {
				moving = true;

			} else if (action == 6) {

				if (this.action != 6 && !(this.action == 1 || this.action == 2 || this.action == 3 || this.action == 4))
					moving = false;
			} else if (action != 7) {
				moving = false;
			}
		} else {
			prevDirection = direction;
			direction = action;
			moving = true;
		}
		// prevAction is updated for every value, including unknown ones.
		prevAction = this.action;
		this.action = action;
	}

	/**
	 * Reads fields in the same order write() sends them after the uid. The uid is not read here.
	 */
	public final void read(PacketInput in) throws IOException {
		setAction(in.readByte());

		this.velX = in.readFloat();
		this.velY = in.readFloat();
		posX = toUnsigned(in.readByte());
		posY = toUnsigned(in.readByte());
	}

	@Override
	public final void write(PacketOutput out) throws IOException {
		if (sendId)
			out.writeShort(uid);

		out.writeByte(action);
		out.writeFloat(velX);
		out.writeFloat(velY);
		// The cast drops the fraction and wraps values outside the byte range, e.g. 200.7 is sent
		// as -56 and read back as 200.
		out.writeByte((byte) posX);
		out.writeByte((byte) posY);
	}

	/**
	 * Bytes below -8 are shifted by 256 into 128..247, e.g. -56 becomes 200 and -128 becomes 128.
	 * Values from -8 to -1 stay negative.
	 */
	private static float toUnsigned(final byte b) {
		if (b < -8)
			return 256f + b;
		return b;
	}

	public final void move() {
		posX += velX;
		posY += velY;
	}

	/**
	 * Action 5 always brakes and action 6 brakes only when not moving. Action 8 restarts the hover
	 * curve once the previous one has finished.
	 */
	public final void update() {
		switch (action) {
		case 5:
			decelerate(action);
			break;
		case 6:
			if (moving)
				break;
			decelerate(action);
			break;
		case 8:
			if (phase > 1f)
				phase = 0;
			break;
		default:
			break;
		}
		if (velX > baseSpeed)
			velX = maxSpeed;
		if (velX < -baseSpeed)
			velX = -maxSpeed;
		if (velY > baseSpeed)
			velY = maxSpeed;
		if (velY < -baseSpeed)
			velY = -maxSpeed;
		// Each tick adds maxSpeed * friction toward the direction, capped at maxSpeed. With 100
		// and 0.02 that is 2 per tick, so 50 ticks to reach full speed.
		if (moving) {
			final byte direction = this.direction;
			switch (direction) {
			case 1:
				if (velY > -maxSpeed)
					velY -= (maxSpeed) * friction;
				else
					velY = -maxSpeed;
				break;
			case 2:
				if (velY < maxSpeed)
					velY += maxSpeed * friction;
				else
					velY = maxSpeed;
				break;
			case 3:
				if (velX > -maxSpeed)
					velX -= maxSpeed * friction;
				else
					velX = -maxSpeed;
				break;
			case 4:
				if (velX < maxSpeed)
					velX += maxSpeed * friction;
				else
					velX = maxSpeed;
				break;
			// maxSpeed stays 0 after this until setDrag recomputes it.
			case 9:
				velX = 0;
				velY = 0;
				maxSpeed = 0;
				System.out.println("STOOOOOOOP");
				break;
			}
			// Brakes every axis except the one being pushed along.
			decelerate(direction);

		}
	}

	/**
	 * Phase runs from 0 to 1 in 0.05 steps. The cosine terms are positive and then negative, so
	 * their sum returns to roughly zero. After that the offset is reset to exactly 0.
	 */
	public final void hover() {
		if (!flying || !(weight > 90)) {
			if (phase <= 1) {
				hoverOffset += 2 * Math.cos(phase * Math.PI);
				phase += .05;
			} else if (hoverOffset != 0)
				hoverOffset = 0;
		}
	}

	/** applies deceleration on every axis not being moved along.
	 * 
	 * @param direction
	 *            the direction in which entity is currently moving */
	public final void decelerate(final byte direction) {
		// Each axis moves toward 0 by maxSpeed * friction and is clamped at 0, so braking never
		// reverses the sign.
		if (velY < 0 && !(direction == 1)) {
			velY += maxSpeed * friction;
			if (velY > 0)
				velY = 0;
		}
		if (velY > 0 && !(direction == 2)) {
			velY -= maxSpeed * friction;
			if (velY < 0)
				velY = 0;
		}
		if (velX < 0 && !(direction == 3)) {
			velX += maxSpeed * friction;
			if (velX > 0)
				velX = 0;
		}
		if (velX > 0 && !(direction == 4)) {
			velX -= maxSpeed * friction;
			if (velX < 0)
				velX = 0;
		}
	}

	public final void setFriction(float friction) {
		// A friction of zero is replaced by 0.1.
		if (friction == 0)
			friction = .1f;
		// Flying actors keep their friction, but the value is still logged.
		if (!flying) {
			this.friction = friction;
			recalcDelay();
		}
		System.out.println("friction " + uid + " " + this.friction);
	}

	public final void setDrag(final float drag) {
		if (flying)
			return;
		this.drag = drag;
		// For example, 100 - 0.5 * 100 gives a maxSpeed of 50.
		maxSpeed = (baseSpeed) - drag * weight;
		recalcDelay();
	}

	/** recalculates the current delay from the base delay, friction and drag. */
	private void recalcDelay() {
		// Low friction lowers the delay by 1 and high drag raises it by 1. With base 3, friction
		// 0.02 and drag 0.6, the two cancel to 3.
		int f1 = 0;
		int f2 = 0;
		if (friction < .1)
			f1 = -1;
		if (drag > .5)
			f2 = 1;
		currentDelay = baseDelay + f2 + f1;
	}

	/** updates the position of the tile
	 * 
	 * @param x
	 *            the x position
	 * @param y
	 *            the y position */
	public void setPosition(final int x, final int y) {
		// Only the float position changes here. The Rect x and y stay as they were.
		posX = x;
		posY = y;
	}

	/** updates the position of the tile
	 * 
	 * @param x
	 *            the x position
	 * @param y
	 *            the y position */
	public final void setPositionFloat(final float x, final float y) {
		this.posX = x;
		this.posY = y;
		// Rect coordinates are truncated toward zero.
		this.x = (int) x;
		this.y = (int) y;
	}

	/** updates the position of the tile.
	 * 
	 * @param rx
	 *            the x position in <i>raw form</i>
	 * @param ry
	 *            the y position in <i>raw form</i> */
	public final void setPositionFromBytes(final byte rx, final byte ry) {
		x = (int) toUnsigned(rx);
		y = (int) toUnsigned(ry);
		setPositionFloat(x, y);
	}

	@Override
	public String toString() {
		return "ACTION: id=" + uid + " action=" + action + " direction=" + direction + " speed=" + maxSpeed + " fx=" + posX + " fy=" + posY;
	}

}
