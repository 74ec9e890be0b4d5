/*
 * Drives login, registration, the character form, text boxes and arrow keys on one client whose
 * server end is this test's socket. The client's bytes are read from Driver.sent and replies are
 * scripted through Driver.reply. Each test must therefore read everything it makes the client
 * send, because leftover bytes would be read by whichever test runs next.
 */
package cave.client;

import static cave.client.Driver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cave.client.sprite.ColorPicker;
import cave.client.sprite.Lever;
import cave.client.sprite.TextBox;

/** The login checks and key rules, with this test on the server's end of a loopback socket. */
class ClientRulesTest {

	/**
	 * Shared by all tests: one client and one connection, opened once.
	 */
	static Game game;

	@BeforeAll
	static void connect() throws Exception {
		game = startOnLoopback();
	}

	@Test
	void loginChecksTheFieldsBeforeSending() throws Exception {
		ServerConnection client = game.getClient();
		TextBox status = status(game);
		// Each row holds name, password, e-mail, character and the expected status text; none of
		// these rows may reach the socket.
		String[][] refused = { { "", "pw", null, "enter name" }, { "ann", "", null, "enter password" },
				{ "ann", "pw", "ann", "wrong e-mail address" }, { "ann", "pw", "ann.x@y", "wrong e-mail address" },
				{ "ann", "pw", "ann@x.y", "wrong e-mail address" } };
		for (String[] fields : refused) {
			client.login(fields[0], fields[1], fields[2], 10, 0);
			assertEquals(fields[3], status.getText());
		}
		// A valid address with character 0 is refused as well, and the status asks for a
		// character.
		client.login("ann", "pw", "ann@x.yz", 0, 0);
		assertEquals("select character", status.getText());
		assertEquals(0, sent.available());

		// An empty e-mail sends byte 53 with name and password; a full form sends 57 with the
		// e-mail, the character byte and the colour int.
		client.login("ann", "pw", "", 10, 0);
		assertEquals(53, sent.readByte());
		assertEquals("ann", sent.readUTF());
		assertEquals("pw", sent.readUTF());
		client.login("ann", "pw", "ann@x.yz", 11, 0xff123456);
		assertEquals(57, sent.readByte());
		assertEquals("ann", sent.readUTF());
		assertEquals("pw", sent.readUTF());
		assertEquals("ann@x.yz", sent.readUTF());
		assertEquals(11, sent.readByte());
		assertEquals(0xff123456, sent.readInt());
	}

	@Test
	void registrationFormSendsTheLeverAndTheColour() throws Exception {
		type(game, "bo");
		game.keyDown(null, 9);
		type(game, "pw");
		// Answering '8' then 2 opens the form; actor 13 appears last, so waiting on it waits for
		// the whole form.
		reply.writeByte('8');
		reply.writeByte(2); // unknown name
		waitFor(() -> screen(game).getActor(13) != null);
		type(game, "bo@x.yz");
		click(game, 80, 120); // first lever, then the second
		click(game, 100, 120);
		click(game, 90, 150);
		ColorPicker picker = (ColorPicker) screen(game).getActor(13);
		assertSame(screen(game).getActor(11), picker.getTarget());
		game.keyDown(null, 10);

		assertEquals(57, sent.readByte());
		assertEquals("bo", sent.readUTF());
		assertEquals("pw", sent.readUTF());
		assertEquals("bo@x.yz", sent.readUTF());
		assertEquals(11, sent.readByte());
		// The colour sent is the picker's label read as an int.
		assertEquals(Integer.parseInt(picker.getLabel()), sent.readInt());
		assertNotEquals(0, Integer.parseInt(picker.getLabel()));
	}

	@Test
	void pickerTintsTheLeverItFlips() throws Exception {
		reply.writeByte('8');
		reply.writeByte(2);
		waitFor(() -> screen(game).getActor(13) != null);
		Lever wizard = (Lever) screen(game).getActor(10), sorceress = (Lever) screen(game).getActor(11);
		ColorPicker picker = (ColorPicker) screen(game).getActor(13);
		// Clicking a lever flips it, unflips the other one, and retargets the picker to it.
		click(game, 80, 120);
		assertTrue((Boolean) field(wizard, "flipped"));
		click(game, 100, 120);
		assertFalse((Boolean) field(wizard, "flipped"));
		assertTrue((Boolean) field(sorceress, "flipped"));
		click(game, 100, 120); // the same lever again changes nothing
		assertTrue((Boolean) field(sorceress, "flipped"));
		assertSame(sorceress, picker.getTarget());

		Object untinted = field(sorceress, "currentImage");
		int[] pixels = field(picker, "pixels");
		picker.onPress((int) picker.x + 10, (int) picker.y + 3);
		// The field is 80 pixels wide and row-major, so pressing 10 right and 3 down reads
		// pixels[3 * 80 + 10], index 250.
		assertEquals(pixels[3 * 80 + 10], Integer.parseInt(picker.getLabel()));
		assertNotSame(untinted, field(sorceress, "currentImage"));
		picker.onPress((int) picker.x + 79, (int) picker.y + 40); // below the field: the last colour
		assertEquals(pixels[pixels.length - 1], Integer.parseInt(picker.getLabel()));
	}

	static int[] drawn(TextBox box) {
		// The image is one pixel larger each way so a frame on the far edge is captured. A new
		// ARGB image starts all zero, so zero pixels mean nothing was drawn.
		BufferedImage image = new BufferedImage(box.getWidth() + 1, box.getHeight() + 1, BufferedImage.TYPE_INT_ARGB);
		box.paint(image.getGraphics());
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	static TextBox masked(char mask, String text) {
		TextBox box = new TextBox(game, 30, 2, false);
		box.setFixedChar(mask);
		box.typeString(text);
		return box;
	}

	@Test
	void boxesDrawOnlyWhatTheirSettingsSay() throws Exception {
		// the letters of a word that wraps stay masked
		assertArrayEquals(drawn(masked('.', "ab ......")), drawn(masked('.', "ab mmmmmm")));
		assertEquals("ab", masked('€', "ab").getText()); // a mask above 254

		TextBox box = new TextBox(game, 50);
		box.setShowCursor(true);
		box.setShowCursor(false);
		box.setShowBorder(false);
		assertTrue(Arrays.stream(drawn(box)).allMatch(pixel -> pixel == 0)); // no frame, no cursor
	}

	@Test
	void heldArrowsFallBackUpDownLeftRight() throws Exception {
		// Keys 1004 to 1007 are java.awt.Event's UP, DOWN, LEFT and RIGHT; the directions sent are
		// 1 up, 2 down, 3 left, 4 right and 5 stop.
		game.keyDown(null, 1007);
		game.keyDown(null, 1007); // repeats are not sent
		game.keyDown(null, 1006);
		game.keyDown(null, 1004);
		// Right sends 4, its repeat sends nothing, then left sends 3 and up sends 1, each new key
		// taking over.
		expectDirections(4, 3, 1);
		game.keyUp(null, 1004); // stop, then the next held key by priority: left
		expectDirections(5, 3);
		game.keyDown(null, 1005);
		game.keyUp(null, 1007); // not the current direction: down stays
		expectDirections(2);
		game.keyUp(null, 1005);
		// Releasing down stops, then falls back to left, the only key still held.
		expectDirections(5, 3);
		game.keyUp(null, 1006);
		expectDirections(5);
		assertEquals(0, sent.available());
	}
}
