/*
 * Plays whole sessions of the client against GameServer running in this JVM, with RawClient as a
 * second player. That second player registers, chats, places items and checks what the server
 * stores. Each test starts a fresh client, usually through enter, and closeClient shuts it
 * afterwards. The server thread is started once and stays up for all tests.
 */
package cave.client;

import static cave.client.Driver.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cave.client.media.EditorFrame;
import cave.client.media.EntryPanel;
import cave.client.sprite.ColorPicker;
import cave.client.sprite.NamedCharacter;
import cave.client.sprite.TextBox;
import cave.asset.GzipAssetLoader;
import cave.game.TileMap;
import cave.game.record.ObjectRecord;
import gameserver.GameServer;

/** Each job of the game, played by the client against the stand-in server. */
class PlayTest {

	private Game game;

	@BeforeAll
	static void startServer() throws Exception {
		port(); // read before the server reads cave.xml through the same loader
		Thread server = new Thread(() -> {
			try {
				GameServer.main(new String[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// A daemon thread, so the server never keeps the JVM alive after the tests.
		server.setDaemon(true);
		server.start();
		// The server counts as ready once a RawClient can connect; the probe connection is closed
		// right away.
		waitFor(() -> {
			try (RawClient probe = new RawClient()) {
				return true;
			} catch (Exception notYet) {
				return false;
			}
		});
	}

	@AfterEach
	void closeClient() {
		if (game != null)
			close(game);
	}

	/** Logs in with an unknown name and registers through the form. */
	private NamedCharacter enter(String name) throws Exception {
		game = start();
		TextBox status = status(game);
		waitFor(() -> status.getText().equals("enter name"));
		type(game, name);
		// Tab, then the password; an unknown name brings up the registration form instead of a
		// login.
		game.keyDown(null, 9);
		type(game, "pw");
		game.keyDown(null, 10);
		waitFor(() -> screen(game).getActor(13) != null); // the form is up, the colour picker last
		type(game, name + "@example.org");
		// Clicking the first lever chooses a character, so the form can be sent.
		click(game, 80, 120);
		game.keyDown(null, 10);
		waitFor(() -> screen(game).getPlayer() != null);
		return screen(game).getPlayer();
	}

	@Test
	void logIn() throws Exception {
		// ann stays logged in on another connection, so the client's login is refused as already
		// logged in.
		RawClient other = new RawClient();
		other.register("ann");
		game = start();
		TextBox status = status(game);
		waitFor(() -> status.getText().equals("enter name"));

		game.keyDown(null, 10);
		waitFor(() -> status.getText().equals("enter name"));
		type(game, "ann");
		game.keyDown(null, 10);
		waitFor(() -> status.getText().equals("enter password"));
		game.keyDown(null, 9);
		type(game, "bad");
		game.keyDown(null, 10);
		waitFor(() -> status.getText().equals("wrong password"));
		// Three backspaces erase "bad".
		for (int i = 0; i < 3; i++)
			game.keyDown(null, 8);
		type(game, "pw");
		game.keyDown(null, 10);
		waitFor(() -> status.getText().equals("allready logged in"));

		other.close();
		// The click repeats every 100 ms until the server has released the other session and
		// accepts this login.
		waitFor(() -> {
			click(game, 140, 64); // "go"
			Thread.sleep(100);
			return screen(game).getPlayer() != null;
		});
		assertEquals("ann", screen(game).getPlayer().getName());
	}

	@Test
	void register() throws Exception {
		game = start();
		TextBox status = status(game);
		waitFor(() -> status.getText().equals("enter name"));
		type(game, "zed");
		game.keyDown(null, 9);
		type(game, "pw");
		game.keyDown(null, 10);
		waitFor(() -> screen(game).getActor(13) != null); // the form is up, the colour picker last

		type(game, "zed");
		game.keyDown(null, 10);
		// An address without a domain is refused; the rest is then typed onto the same text.
		waitFor(() -> status.getText().equals("wrong e-mail address"));
		type(game, "@example.org");
		game.keyDown(null, 10);
		// A valid address still needs a character, so the status asks for one.
		waitFor(() -> status.getText().equals("select character"));

		click(game, 100, 120); // the second lever
		ColorPicker picker = (ColorPicker) screen(game).getActor(13);
		assertSame(screen(game).getActor(11), picker.getTarget());
		click(game, 120, 145);
		assertNotEquals("0", picker.getLabel());

		try (RawClient other = new RawClient()) {
			// Another client takes zed first, so sending the form now fails.
			other.register("zed");
			game.keyDown(null, 10);
			waitFor(() -> status.getText().equals("name occupied"));
		}
		game.keyDown(null, 9); // back to the name
		// The name becomes zed2; two more tabs move focus on before Enter sends the form again.
		type(game, "2");
		game.keyDown(null, 9);
		game.keyDown(null, 9);
		game.keyDown(null, 10);
		waitFor(() -> screen(game).getPlayer() != null);
		assertEquals("zed2", screen(game).getPlayer().getName());
		assertEquals(11, screen(game).getPlayer().spriteId);
	}

	@Test
	void chat() throws Exception {
		NamedCharacter player = enter("talker");
		try (RawClient other = new RawClient()) {
			other.register("listener");
			waitFor(() -> screen(game).hasActor(other.uid));

			type(game, "hi");
			assertEquals("hi", player.getNameBox().getText());
			game.keyDown(null, 10);
			// The other client receives a '4' packet holding the sender's uid and the text.
			Object[] echo = other.next('4');
			assertEquals(player.uid, echo[1]);
			assertEquals("hi", echo[2]);
			waitFor(shows(player.getNameBox(), "hi"));

			other.chat("yo");
			TextBox bubble = ((NamedCharacter) screen(game).getActor(other.uid)).getNameBox();
			waitFor(shows(bubble, "yo"));
			other.chat("/w talker psst");
			waitFor(shows(status(game), "whisper from listener: psst"));
		}
	}

	@Test
	void move() throws Exception {
		NamedCharacter player = enter("walker");
		float start = player.posX;
		game.keyDown(null, 1006);
		// Key 1006 walks left: direction 3, moving, and more than 4 pixels from the start.
		waitFor(() -> player.direction == 3 && player.isMoving() && player.posX < start - 4);
		game.keyUp(null, 1006);
		waitFor(() -> player.action == 5 && player.velX == 0);

		game.keyDown(null, 1000); // HOME
		waitFor(() -> player.action == 8);
		game.keyDown(null, 1001); // END
		waitFor(() -> player.action == 5);
		game.keyDown(null, 1000);
		waitFor(() -> player.action == 8);
		game.keyDown(null, 1009); // F2
		waitFor(() -> player.action == 5);

		// A visitor appears on joining and vanishes when its connection closes.
		RawClient other = new RawClient();
		other.register("visitor");
		waitFor(() -> screen(game).hasActor(other.uid));
		other.close();
		waitFor(() -> !screen(game).hasActor(other.uid));
	}

	@Test
	void changeRoom() throws Exception {
		NamedCharacter player = enter("roamer");
		String base = TileMap.encodeValue(2);
		game.keyDown(null, 1006);
		// Walking left leaves the room; a map starting with encodeValue(2) shows the new room has
		// arrived.
		waitFor(() -> screen(game).toString().startsWith(base));
		game.keyUp(null, 1006);
		assertTrue(player.posX > 200, "entered at the right edge: " + player.posX);
	}

	/** Places an item of type 30 as another player; gives the uid the stand-in announces it with. */
	private static int place(RawClient other, ObjectRecord item) throws Exception {
		other.out.writeByte(60);
		other.out.writeByte(30);
		item.write(other.out);
		ObjectRecord announced;
		// Announcements of other items are skipped until one carries this item's value; its size
		// field is what callers then use as the uid.
		while ((announced = (ObjectRecord) other.next('<')[1]).getValue() != item.getValue())
			;
		return announced.size();
	}

	@Test
	void takeItems() throws Exception {
		NamedCharacter player = enter("picker");
		try (RawClient other = new RawClient()) {
			other.register("placer");
			ObjectRecord gem = new ObjectRecord();
			// The gem is placed 40 pixels left of the player, so walking left picks it up.
			gem.setX((byte) (player.posX - 40));
			gem.setY((byte) player.posY);
			gem.setValue((byte) 7);
			int uid = place(other, gem);
			waitFor(() -> items(game).containsKey(uid));
			waitFor(() -> status(game).getText().equals(" 0 10")); // the ping line is gone

			game.keyDown(null, 1006);
			// Value 7 raises the second number from 10 to 17.
			waitFor(() -> status(game).getText().equals(" 0 " + (10 + 7)));
			game.keyUp(null, 1006);
			// The pickup reaches other players as an '=' removal carrying the item's uid.
			assertEquals(uid, other.next('=')[1]);
			assertFalse(items(game).containsKey(uid));

			gem.setValue((byte) 8);
			gem.setX((byte) 200);
			int second = place(other, gem);
			waitFor(() -> items(game).containsKey(second));
			// The other player deletes the second item with 61 and its uid, and this client drops
			// it too.
			other.out.writeByte(61);
			other.out.writeInt(second);
			waitFor(() -> !items(game).containsKey(second));
		}
	}

	@Test
	void saveOnClose() throws Exception {
		enter("builder");
		press(game, 32);
		EditorFrame palette = field(screen(game), "palette");
		// Selecting an entry directly, with its image data from hero.bin, bypasses the palette's
		// mouse handling.
		palette.selectEntry(new EntryPanel(palette, game, "village", 97,
				GzipAssetLoader.entries.getMap("village").getString("_97")));
		click(game, 200, 200); // cell 12 of row 12
		String cell = TileMap.encodeValue(97);
		// Cell 12 of row 12 is cell 192; at 20 characters per cell, its first value starts at
		// 3840.
		int at = (12 * 15 + 12) * 20;
		assertEquals(cell, screen(game).toString().substring(at, at + 2));

		close(game);
		game = null;
		int[] visitors = { 0 };
		// The room is read back by registering fresh visitors until the saved cell appears. The
		// counter gives each try a new name, since a name can't be registered twice.
		waitFor(() -> {
			try (RawClient other = new RawClient()) {
				return other.register("visitor" + visitors[0]++).substring(at, at + 2).equals(cell);
			}
		});
	}

	@Test
	void pingAndFrameRate() throws Exception {
		enter("pinger");
		TextBox status = status(game);
		waitFor(() -> shown(status).startsWith("ping "));
		type(game, "+");
		// '+' gives 1000 / 19, about 52.6 fps, and '-' gives 50.0, which is 1000 / 20.
		waitFor(shows(status, "fps " + 1000F / 19));
		type(game, "-");
		waitFor(shows(status, "fps 50.0"));
	}
}
