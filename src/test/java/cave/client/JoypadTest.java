/*
 * Feeds joystick input to JoypadReader three ways and reads the direction bytes the client sends
 * as a result. The first way is a named pipe at a joystick device path, the second a controller
 * polled on its own thread, and the third direct handleAxis and handleDpad calls. All three share
 * one client and one reader.
 */
package cave.client;

import static cave.client.Driver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.java.games.input.Component;
import net.java.games.input.Controller;

/** Joysticks and controllers turned into the game's keys, which the client sends as directions. */
class JoypadTest {

	static Game game;
	static JoypadReader reader;

	@BeforeAll
	static void connect() throws Exception {
		game = startOnLoopback();
		// Shared with the two later tests, which poll into it or call it directly.
		reader = new JoypadReader(98, game); // no such device: only the calls below reach it
	}

	/** One Linux joystick event: time, value, type (1 button, 2 axis) and number. */
	static byte[] event(int value, int type, int number) {
		// Eight little-endian bytes, in the layout of a Linux joystick event.
		return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(0).putShort((short) value)
				.put((byte) type).put((byte) number).array();
	}

	@Test
	void joystickEventsFromTheDeviceFileMoveThePlayer() throws Exception {
		File device = new File("/dev/input/js99");
		device.getParentFile().mkdirs();
		device.delete();
		// Needs mkfifo and write access to /dev/input. Opening a pipe for writing blocks until a
		// reader opens it, so the FileOutputStream below returns once the new reader is listening.
		assertEquals(0, new ProcessBuilder("mkfifo", device.getPath()).start().waitFor());
		new JoypadReader(99, game);
		joystick = new FileOutputStream(device);
		// The path can go once both ends are open.
		device.delete();
		joystick.write(event(32767, 2, 0)); // stick right
		expectDirections(4);
		joystick.write(event(0, 2, 0));
		expectDirections(5);
		joystick.write(event(1, 1, 18)); // the up button
		joystick.write(event(0, 1, 18));
		expectDirections(1, 5);
	}

	/** Kept open to the end: at the end of its stream the reader would only spin. */
	static FileOutputStream joystick;

	@AfterAll
	static void unplug() throws Exception {
		if (joystick != null)
			joystick.close();
	}

	@Test
	void controllerValuesMoveThePlayer() throws Exception {
		Component stick = new Component(new Component.Identifier("x", 0), true);
		Component right = new Component(new Component.Identifier("button", 15), false);
		Component pov = new Component(new Component.Identifier("pov", 16), false);
		Controller pad = new Controller("045e0b12", Controller.Type.GAMEPAD, 0, new Component[] { stick, right, pov });
		Thread poller = new Thread(new ControllerPoller(reader, pad));
		poller.start();
		try {
			stick.setPollData(1f);
			expectDirections(4);
			stick.setPollData(0f);
			expectDirections(5);
			right.setPollData(1f);
			expectDirections(4);
			right.setPollData(0f);
			expectDirections(5);
			pov.setPollData(0.25f); // up
			expectDirections(1);
			pov.setPollData(0f);
			expectDirections(5);
		} finally {
			// Stopping the poller clears the shared running flag, which is set back afterwards so
			// the reader keeps working for the other tests.
			reader.running = false;
			poller.join();
			reader.running = true;
		}
	}

	@Test
	void axesPressAndReleaseTheArrowsTheyPointAt() throws Exception {
		reader.handleAxis(0, 0.5f);
		// 0.05 falls inside the dead zone, so it counts as a release and sends 5.
		reader.handleAxis(0, 0.05f);
		reader.handleAxis(1, -0.5f);
		reader.handleAxis(1, 0f);
		reader.handleAxis(2, -0.9f); // a second stick works the same way
		reader.handleAxis(2, 0f);
		expectDirections(4, 5, 1, 5, 3, 5);

		reader.handleDpad(0, 1f);
		reader.handleDpad(1, 0.5f); // weaker than the other axis: ignored
		// Nothing is sent here: no byte comes between 4 and 1 below.
		reader.handleDpad(0, 0.2f);
		reader.handleDpad(1, -1f); // now up wins and right is let go
		expectDirections(4, 1);
		assertFalse(Game.rightHeld);
		// Up is still held, so releasing its key sends the stop.
		game.keyUp(null, 1004);
		expectDirections(5);
	}
}
