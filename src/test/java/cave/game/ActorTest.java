/*
 * Loads two actor entries from a temporary XML file. It then checks Actor's action state, its
 * acceleration and braking per update, ground drag and friction, and the write/read round trip.
 */
package cave.game;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cave.asset.AssetLoader;

class ActorTest {

	@BeforeAll
	static void loadEntries() throws Exception {
		// speed and weight are kept in hundredths: speed 1.0 and weight 0.5
		File xml = File.createTempFile("actors", ".xml");
		xml.deleteOnExit();
		Files.writeString(xml.toPath(), "<data><actor id=\"5\" speed=\"100\" weight=\"50\" delay=\"3\"/>"
				+ "<actor id=\"6\" speed=\"100\" weight=\"95\" flying=\"true\"/></data>");
		// Constructing AssetLoader loads the file; the Actor constructors below take their entry
		// by the type passed to them, and the loader instance itself is not kept.
		new AssetLoader(xml.toURI().toURL());
	}

	@Test
	void setActionTracksDirectionAndMovement() {
		// Actions 4, 7 and 8 move and 5 stops. Action 6 keeps whatever movement came before and
		// stores the earlier action in prevAction. The unknown 42 stops the actor but leaves
		// direction at 4.
		Actor actor = new Actor(5, 1);
		actor.setAction((byte) 4);
		assertTrue(actor.isMoving());
		assertEquals(4, actor.direction);

		actor.setAction((byte) 6); // attack while walking keeps moving
		assertTrue(actor.isMoving());
		assertEquals(4, actor.prevAction);

		actor.setAction((byte) 7);
		assertTrue(actor.isMoving());
		actor.setAction((byte) 5);
		assertFalse(actor.isMoving());
		actor.setAction((byte) 6); // attack while standing stops
		assertFalse(actor.isMoving());
		actor.setAction((byte) 8);
		assertTrue(actor.isMoving());
		actor.setAction((byte) 42);
		assertFalse(actor.isMoving());
		assertEquals(42, actor.action);
		assertEquals(4, actor.direction);
	}

	@Test
	void updateAcceleratesUpToMaxSpeedAndBrakesOnStop() {
		Actor actor = new Actor(5, 1);
		assertEquals(1f, actor.maxSpeed);
		actor.setAction((byte) 4);
		actor.update();
		// One update from rest gives 0.02. Sixty more would pass 1, yet velX stays capped at
		// maxSpeed 1; one update after action 5 takes 0.02 off, leaving 0.98.
		assertEquals(0.02f, actor.velX, 1e-6);
		for (int i = 0; i < 60; i++)
			actor.update();
		assertEquals(1f, actor.velX, 1e-6);

		actor.setAction((byte) 5);
		actor.update();
		assertEquals(0.98f, actor.velX, 1e-5);
	}

	@Test
	void decelerateBrakesOtherAxesWithoutReversing() {
		Actor actor = new Actor(5, 1);
		actor.velX = 0.01f;
		actor.velY = -0.5f;
		// Direction 1 brakes x. 0.01 is smaller than the 0.02 step, so velX stops at 0 instead of
		// crossing to -0.01; direction 4 then brakes y by 0.02, from -0.5 to -0.48.
		actor.decelerate((byte) 1);
		assertEquals(0f, actor.velX);
		assertEquals(-0.5f, actor.velY);
		actor.decelerate((byte) 4);
		assertEquals(-0.48f, actor.velY, 1e-6);
	}

	@Test
	void dragAndFrictionComeFromTheGround() {
		Actor actor = new Actor(5, 1);
		actor.setDrag(0.5f);
		// Drag 0.5 lowers maxSpeed from 1 to 0.75, and friction 0 becomes 0.1. The flying type 6
		// keeps maxSpeed 1 and friction 0.02 whatever it is given.
		assertEquals(0.75f, actor.maxSpeed, 1e-6);
		actor.setFriction(0);
		assertEquals(0.1f, actor.friction);

		Actor flyer = new Actor(6, 2);
		flyer.setDrag(0.5f);
		flyer.setFriction(0.5f);
		assertEquals(1f, flyer.maxSpeed);
		assertEquals(0.02f, flyer.friction);
	}

	@Test
	void writeThenReadCarriesActionVelocityAndPosition() throws Exception {
		Actor actor = new Actor(5, 300);
		actor.setAction((byte) 3);
		actor.velX = -0.5f;
		actor.velY = 0.25f;
		actor.setPositionFloat(200.7f, 12f);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		actor.write(new PacketOutput(bytes));
		PacketInput in = new PacketInput(new ByteArrayInputStream(bytes.toByteArray()));
		// write begins with the id as a short, 300 here, which must be consumed before read is
		// called.
		assertEquals(300, in.readShort());
		Actor copy = new Actor(5, 300);
		copy.read(in);

		assertEquals(3, copy.action);
		assertTrue(copy.isMoving());
		assertEquals(-0.5f, copy.velX);
		assertEquals(0.25f, copy.velY);
		// 200.7 comes back as 200, so position travels as a whole number.
		assertEquals(200f, copy.posX);
		assertEquals(12f, copy.posY);

		actor.disableSendId(true);
		bytes.reset();
		actor.write(new PacketOutput(bytes));
		assertEquals(11, bytes.size());
	}
}
