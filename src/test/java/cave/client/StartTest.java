package cave.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import cave.client.sprite.TextBox;

/** Starts the client as the README does, with no server listening. */
class StartTest {

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	static GameView screen(Game game) throws Exception {
		java.lang.reflect.Field field = Game.class.getDeclaredField("screen");
		field.setAccessible(true);
		return (GameView) field.get(game);
	}

	@Test
	void loginFormOpensAndTakesTyping() throws Exception {
		Game.main(new String[0]);
		Game game = Game.instance;
		TextBox status = (TextBox) screen(game).getStatusPanel();
		assertEquals(960, game.getWidth());
		waitFor(() -> status.getText().equals("connection refused"));

		TextBox name = (TextBox) Game.focused;
		for (char key : "abc".toCharArray())
			game.keyDown(null, key);
		game.keyDown(null, 8);
		assertEquals("ab", name.getText());

		game.keyDown(null, 9);
		assertNotSame(name, Game.focused);
		game.keyDown(null, 'p');
		game.keyDown(null, 'w');
		assertEquals("pw", ((TextBox) Game.focused).getText());
		game.keyDown(null, 9);
		assertSame(name, Game.focused);
	}
}
