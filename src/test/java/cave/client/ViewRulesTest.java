package cave.client;

import static cave.client.Driver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cave.asset.AssetLoader;
import cave.asset.AttributeMap;
import cave.client.sprite.NamedCharacter;
import cave.client.sprite.Pickup;
import cave.game.PacketInput;
import cave.game.PacketOutput;
import cave.game.record.UserRecord;

/** Room edges and pickups, with this test playing the server on a loopback socket. */
class ViewRulesTest {

	static Game game;
	static NamedCharacter player;
	static PacketInput sent;
	static PacketOutput reply;

	static void sendRoom() throws Exception {
		UserRecord room = new UserRecord();
		room.setData("0A000000000000000000".repeat(225));
		reply.writeByte('6');
		room.write(reply);
	}

	/** The player's own actor packet: action, velocity and a one-byte position. */
	static void sendPlayer(int action, float velX, float velY, int x, int y) throws Exception {
		reply.writeByte('3');
		reply.writeShort(100);
		reply.writeByte(action);
		reply.writeFloat(velX);
		reply.writeFloat(velY);
		reply.writeByte(x);
		reply.writeByte(y);
	}

	@BeforeAll
	static void enter() throws Exception {
		try (ServerSocket server = listen()) {
			game = start();
			Socket socket = server.accept();
			socket.setSoTimeout(5000);
			sent = new PacketInput(socket.getInputStream());
			reply = new PacketOutput(socket.getOutputStream());
		}
		sendRoom();
		reply.writeByte('5');
		reply.writeBoolean(true);
		reply.writeByte(10);
		reply.writeInt(100);
		reply.writeUTF("me");
		reply.writeInt(0);
		reply.writeInt(0);
		reply.writeUTF("");
		sendPlayer(5, 0, 0, 100, 100);
		waitFor(() -> screen(game).getPlayer() != null && screen(game).getPlayer().posX == 100);
		player = screen(game).getPlayer();
	}

	@Test
	void walkingOffAnEdgeAsksForTheNextRoomAndEntersOpposite() throws Exception {
		int[][] edges = { // direction, x, y, velocity x, y, then where the player enters
				{ 4, 240, 100, 1, 0, -6, 100 }, { 3, -7, 100, -1, 0, 230, 100 },
				{ 1, 100, -7, 0, -1, 100, 230 }, { 2, 100, 240, 0, 1, 100, -6 } };
		for (int[] edge : edges) {
			sendPlayer(edge[0], edge[3], edge[4], edge[1], edge[2]);
			assertEquals(54, sent.readByte());
			assertEquals(edge[0], sent.readInt());
			assertTrue(screen(game).gameOver);
			sendRoom();
			waitFor(() -> !screen(game).gameOver);
			assertEquals(edge[5], player.posX, 3);
			assertEquals(edge[6], player.posY, 3);
		}
		sendPlayer(3, 1, 0, -7, 100); // past the left edge but facing right
		sendPlayer(5, 0, 0, 100, 100);
		waitFor(() -> player.posX == 100);
		assertFalse(screen(game).gameOver);
		assertEquals(0, sent.available());
	}

	@Test
	void pickupsArePickedUpPushedOrStopThePlayer() throws Exception {
		GameView view = screen(game);
		Pickup gold = new Pickup(30, 500, 5, "gold", game);
		view.addEntity(gold);
		assertFalse(gold.interact(player, view, game.getClient()));
		assertFalse(items(game).containsKey(500));
		assertEquals(59, sent.readByte());
		assertEquals(500, sent.readInt());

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
		assertTrue(new Pickup(32, 502, 0, "", game).interact(player, view, game.getClient()));
		assertEquals(0, sent.available());
	}
}
