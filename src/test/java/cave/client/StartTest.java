/*
 * Starts the client with nothing listening and checks the login form. The status shows connection
 * refused, typing and backspace edit the focused box, tab cycles between the two boxes, and Enter
 * leaves the status as it was.
 */
package cave.client;

import static cave.client.Driver.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import cave.client.sprite.TextBox;

/** Starts the client as the README does, with no server listening. */
class StartTest {

	@Test
	void loginFormOpensAndTakesTyping() throws Exception {
		Game game = start();
		TextBox status = status(game);
		assertEquals(960, game.getWidth());
		waitFor(() -> status.getText().equals("connection refused"));

		TextBox name = (TextBox) Game.focused;
		type(game, "abc");
		game.keyDown(null, 8);
		assertEquals("ab", name.getText());

		game.keyDown(null, 9);
		assertNotSame(name, Game.focused);
		type(game, "pw");
		assertEquals("pw", ((TextBox) Game.focused).getText());
		game.keyDown(null, 9);
		assertSame(name, Game.focused);

		press(game, 32); // the palette opens and closes before login
		press(game, 32);
		game.keyDown(null, 10);
		assertEquals("connection refused", status.getText());
	}
}
