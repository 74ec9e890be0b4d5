/*
 * Both tests share one game and one player entered over loopback, so the second test starts with
 * the player wherever the first test left it.
 */
package cave.client;

import static cave.client.Driver.*;
import static org.junit.jupiter.api.Assertions.*;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cave.asset.AssetLoader;
import cave.asset.AttributeMap;
import cave.client.sprite.NamedCharacter;
import cave.client.sprite.Pickup;

/** Room edges and pickups, with this test playing the server on a loopback socket. */
class ViewRulesTest {

	static Game game;
	static NamedCharacter player;

	@BeforeAll
	static void enter() throws Exception {
		game = startOnLoopback();
		player = enterOnLoopback(game);
	}

	@Test
	void walkingOffAnEdgeAsksForTheNextRoomAndEntersOpposite() throws Exception {
		int[][] edges = { // direction, x, y, velocity x, y, then where the player enters
				{ 4, 240, 100, 1, 0, -6, 100 }, { 3, -7, 100, -1, 0, 230, 100 },
				{ 1, 100, -7, 0, -1, 100, 230 }, { 2, 100, 240, 0, 1, 100, -6 } };
		// Direction 4 at x 240 moving right must send 54 then 4; after the room reply the player
		// stands within 3 of x -6 at the same y. The other directions mirror this on their own
		// edges.
		for (int[] edge : edges) {
			sendPlayer(edge[0], edge[3], edge[4], edge[1], edge[2]);
			assertEquals(54, sent.readByte());
			assertEquals(edge[0], sent.readInt());
			assertTrue(screen(game).changingRoom);
			sendRoom();
			waitFor(() -> !screen(game).changingRoom);
			assertEquals(edge[5], player.posX, 3);
			assertEquals(edge[6], player.posY, 3);
		}
		sendPlayer(3, 1, 0, -7, 100); // past the left edge but facing right
		sendPlayer(5, 0, 0, 100, 100);
		// Waiting for the second position proves the first was handled, and sent.available() then
		// confirms it asked for no room.
		waitFor(() -> player.posX == 100);
		assertFalse(screen(game).changingRoom);
		assertEquals(0, sent.available());
	}

	@Test
	@SuppressWarnings("unchecked")
	void pickupsArePickedUpPushedOrStopThePlayer() throws Exception {
		GameView view = screen(game);
		Pickup gold = new Pickup(30, 500, 5, "gold", game);
		view.addEntity(gold);
		// Interacting with gold does not block the player. It sends 59 and the id, without adding
		// the id to items itself.
		assertFalse(gold.interact(player, view, game.getClient()));
		assertFalse(items(game).containsKey(500));
		assertEquals(59, sent.readByte());
		assertEquals(500, sent.readInt());

		// Copies of entry 30 registered under 31 and 32 differ only in pickup and pushable, so
		// each case turns on those flags alone. The crate takes over the player's 0.5 velocity.
		AttributeMap crate = new AttributeMap();
		crate.putAll(AssetLoader.getEntry(30));
		crate.put("pickup", "false");
		crate.put("pushable", "true");
		AssetLoader.entries.put(31, crate);
		Pickup pushed = new Pickup(31, 501, 0, "", game);
		player.velX = 0.5f;
		assertFalse(pushed.interact(player, view, game.getClient()));
		assertEquals(0.5f, pushed.velX);

		AttributeMap stone = new AttributeMap();
		stone.putAll(crate);
		stone.put("pushable", "false");
		AssetLoader.entries.put(32, stone);
		// Neither pickable nor pushable, the stone returns true and nothing is sent.
		assertTrue(new Pickup(32, 502, 0, "", game).interact(player, view, game.getClient()));
		assertEquals(0, sent.available());
	}
}
