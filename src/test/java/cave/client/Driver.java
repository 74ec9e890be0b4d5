/*
 * Helpers that launch the real client, read its private state by reflection, and feed it keys and
 * clicks through its own event methods. startOnLoopback must run before any helper that uses sent
 * or reply, since those static streams are set there. enterOnLoopback then scripts the packets
 * that put a player in a room.
 */
package cave.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import javax.swing.SwingUtilities;

import cave.asset.AssetLoader;
import cave.client.sprite.NamedCharacter;
import cave.client.sprite.TextBox;
import cave.game.Node2;
import cave.game.PacketInput;
import cave.game.PacketOutput;
import cave.game.record.UserRecord;

/** Starts the client as the README does and works it the way a user's keys and clicks do. */
final class Driver {

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(Condition condition) throws Exception {
		// Polls about every 10 ms for up to 1000 tries, roughly ten seconds, then checks once more
		// so that a timeout fails as an assertion.
		for (int i = 0; i < 1000 && !condition.holds(); i++)
			Thread.sleep(10);
		assertTrue(condition.holds());
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the runtime class itself, so a field inherited from a
		// superclass is not found.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner);
	}

	static GameView screen(Game game) throws Exception {
		return field(game, "screen");
	}

	static TextBox status(Game game) throws Exception {
		return (TextBox) screen(game).getStatusPanel();
	}

	static Hashtable<?, ?> items(Game game) throws Exception {
		return field(screen(game), "entities");
	}

	/** The letters a box shows, also while a timed text is up (getText gives "" then). */
	static String shown(TextBox box) {
		try {
			StringBuilder text = new StringBuilder();
			// Each node holds one character, stored as its item's id.
			for (Node2 node = field(box, "head"); node != null; node = node.next)
				text.append((char) node.item.id);
			return text.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Condition shows(TextBox box, String text) {
		return () -> shown(box).equals(text);
	}

	private static int port;

	/** The port cave.xml gives the client, read once before any client runs. */
	static synchronized int port() throws Exception {
		// Zero means not yet read; caching the port keeps later calls from depending on whatever
		// the static loader entries hold by then.
		if (port == 0) {
			new AssetLoader(Driver.class.getResource("/cave.xml"));
			port = AssetLoader.entries.getMap("host").getInt("port");
		}
		return port;
	}

	static Game start() throws Exception {
		Game.main(new String[0]);
		Game game = Game.instance;
		waitFor(() -> game.getClient() != null);
		return game;
	}

	/** This test's end of the client's connection, when the test plays the server. */
	static PacketInput sent;
	static PacketOutput reply;

	/** Starts the client against a server socket this test holds. */
	static Game startOnLoopback() throws Exception {
		// The socket is listening before the client starts, so its connect succeeds. Closing it
		// after accept leaves the accepted connection open.
		try (ServerSocket server = new ServerSocket(port())) {
			Game game = start();
			Socket socket = server.accept();
			// A read of sent that waits more than five seconds throws instead of hanging the test.
			socket.setSoTimeout(5000);
			sent = new PacketInput(socket.getInputStream());
			reply = new PacketOutput(socket.getOutputStream());
			waitFor(() -> status(game).getText().equals("enter name"));
			return game;
		}
	}

	static void sendRoom() throws Exception {
		UserRecord room = new UserRecord();
		// 225 cells of 20 characters fill the 15 by 15 map, with ten two-character values per
		// cell.
		room.setData("0A000000000000000000".repeat(225));
		reply.writeByte('6');
		room.write(reply);
	}

	/** The player's own actor packet (uid 100): action, velocity and a one-byte position. */
	static void sendPlayer(int action, float velX, float velY, int x, int y) throws Exception {
		reply.writeByte('3');
		reply.writeShort(100);
		reply.writeByte(action);
		reply.writeFloat(velX);
		reply.writeFloat(velY);
		reply.writeByte(x);
		reply.writeByte(y);
	}

	/** Sends a room and the player as the server does on entering, and waits for it. */
	static NamedCharacter enterOnLoopback(Game game) throws Exception {
		sendRoom();
		reply.writeByte('5');
		reply.writeBoolean(true);
		reply.writeByte(10);
		// Uid 100 is the same one sendPlayer uses, so the following actor packet belongs to this
		// player.
		reply.writeInt(100);
		reply.writeUTF("me");
		reply.writeInt(0);
		reply.writeInt(0);
		reply.writeUTF("");
		sendPlayer(5, 0, 0, 100, 100);
		// Waiting for posX 100 shows the actor packet has been applied, not just that the player
		// was created.
		waitFor(() -> screen(game).getPlayer() != null && screen(game).getPlayer().posX == 100);
		return screen(game).getPlayer();
	}

	static void expectDirections(int... directions) throws Exception {
		for (int direction : directions) {
			// Each direction arrives as byte 56 followed by the direction.
			assertEquals(56, sent.readByte());
			assertEquals(direction, sent.readByte());
		}
	}

	static void type(Game game, String text) {
		// Sends key-downs only; press adds the release.
		for (char key : text.toCharArray())
			game.keyDown(null, key);
	}

	static void press(Game game, int key) {
		game.keyDown(null, key);
		game.keyUp(null, key);
	}

	/** A click at a point of the 240 x 240 view. */
	static void click(Game game, int x, int y) {
		// View coordinates are multiplied by Game.scale to get the component's pixel coordinates.
		game.mouseDown(null, x * Game.scale, y * Game.scale);
		game.mouseUp(null, x * Game.scale, y * Game.scale);
	}

	static void close(Game game) {
		game.stop();
		game.destroy();
		SwingUtilities.getWindowAncestor(game).dispose();
	}
}
