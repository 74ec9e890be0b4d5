package cave.client;

import static cave.client.Driver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cave.client.media.ChatPanel;
import cave.client.media.EditorFrame;
import cave.client.media.EntryPanel;
import cave.client.sprite.Pickup;
import cave.client.sprite.TextBox;
import cave.game.TileMap;

/** The palette window editing the room, with this test playing the server. */
class PaletteTest {

	static Game game;
	static GameView view;
	static EditorFrame palette;

	@BeforeAll
	static void enter() throws Exception {
		game = startOnLoopback();
		enterOnLoopback(game);
		view = screen(game);
		press(game, 32);
		palette = field(view, "palette");
	}

	@BeforeEach
	void paletteShows() {
		assertTrue(palette.isShowing());
	}

	static <T extends Component> List<T> all(Container in, Class<T> kind) {
		List<T> found = new ArrayList<>();
		for (Component child : in.getComponents()) {
			if (kind.isInstance(child))
				found.add(kind.cast(child));
			if (child instanceof Container)
				found.addAll(all((Container) child, kind));
		}
		return found;
	}

	static EntryPanel select(String category, int id) {
		for (EntryPanel entry : all(palette, EntryPanel.class))
			if (entry.category.equals(category) && entry.getId() == id) {
				entry.dispatchEvent(new MouseEvent(entry, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
				assertSame(entry, palette.getSelectedEntry());
				return entry;
			}
		throw new AssertionError(category + " " + id);
	}

	static void sendItem(int uid, int x, int y, String name) throws Exception {
		reply.writeByte('<');
		reply.writeByte(30);
		reply.writeInt(uid);
		reply.writeByte(x);
		reply.writeByte(y);
		reply.writeByte(5);
		reply.writeUTF(name);
		waitFor(() -> items(game).containsKey(uid));
	}

	/** The two characters of a value of the map: cell at (column, row), on a layer. */
	static String mapValue(int column, int row, int layer) {
		int at = ((row * 15 + column) * 10 + layer) * 2;
		return view.toString().substring(at, at + 2);
	}

	/** END sends a release (55): what was sent before it shows up first. */
	static void expectNothingMore() throws Exception {
		press(game, 1001);
		assertEquals(55, sent.readByte());
	}

	@Test
	void paletteEditsTheRoomAndItsItems() throws Exception {
		TreeSet<String> listed = new TreeSet<>();
		for (EntryPanel entry : all(palette, EntryPanel.class))
			listed.add(entry.category + " " + entry.getId());
		assertEquals(new TreeSet<>(List.of("village 1", "village 2", "village 40", "village 49", "village 97",
				"village 100", "dungeon 801", "dungeon 824", "dungeon 854", "dungeon 877", "old 97", "old 100",
				"old 49", "old 801", "old 824", "old 854", "old 877", "old 1141")), listed);

		select("village", 2);
		click(game, 40, 40);
		game.mouseDown(null, 40 * Game.scale, 40 * Game.scale);
		game.mouseDrag(null, 56 * Game.scale, 40 * Game.scale);
		game.mouseUp(null, 56 * Game.scale, 40 * Game.scale);
		assertEquals(TileMap.encodeValue(2), mapValue(2, 2, 0));
		assertEquals(TileMap.encodeValue(2), mapValue(3, 2, 0));

		sendItem(300, 60, 60, "gem");
		ChatPanel rooms = field(palette, "roomList");
		TextBox roomText = field(rooms, "canvas");
		assertEquals("gem \u000b", roomText.getText());
		rooms.mouseDown(null, 8, 10); // on the word, the panel is drawn twice as large
		assertEquals(new Vector<>(List.of("gem")), field(palette, "roomEntries"));
		for (ChatPanel button : all(palette, ChatPanel.class))
			if (button.getText().startsWith("ad")) // the narrow button shows "ad" of "add"
				button.mouseDown(null, 4, 4);
		assertEquals(63, sent.readByte());
		assertEquals(300, sent.readInt());
		assertEquals(1, sent.readByte());
		assertEquals(300, sent.readInt());

		press(game, 1008); // F1: every item again, with its type
		Map<Integer, String> resent = new HashMap<>();
		for (int i = items(game).size(); i > 0; i--) {
			assertEquals(60, sent.readByte());
			int type = sent.readByte(), uid = sent.readInt();
			resent.put(uid, type + " " + sent.readByte() + " " + sent.readByte() + " " + sent.readByte() + " " + sent.readUTF());
		}
		assertEquals("30 60 60 5 gem", resent.get(300));

		select("village", 40);
		click(game, 65, 65);
		assertEquals(61, sent.readByte());
		assertEquals(300, sent.readInt());
		expectNothingMore();
		reply.writeByte('=');
		reply.writeInt(300);
		waitFor(() -> !items(game).containsKey(300));
		assertEquals("", roomText.getText());

		view.addEntity(new Pickup(30, 302, 5, "ruby", game));
		view.addEntity(new Pickup(30, 303, 5, "opal", game));
		view.removeEntity(302);
		assertEquals("opal \u000b", roomText.getText());
		view.removeEntity(303);
		assertEquals("", roomText.getText());

		press(game, 32);
		assertFalse(palette.isShowing());
		press(game, 32);
	}

	@Test
	void tilesGoToTheirLayerAndBaseTilesClearTheLayersAbove() throws Exception {
		select("dungeon", 824); // layer 2
		click(game, 200, 200);
		assertEquals(TileMap.encodeValue(824), mapValue(12, 12, 2));
		assertEquals(TileMap.encodeValue(1), mapValue(12, 12, 0));

		select("old", 97); // layer 0
		click(game, 200, 200);
		assertEquals(TileMap.encodeValue(97), mapValue(12, 12, 0));
		assertEquals("00", mapValue(12, 12, 2));
		assertEquals(TileMap.encodeValue(1), mapValue(11, 12, 0));
	}

	@Test
	void clicksOnItemsDeletePlaceOrDrag() throws Exception {
		select("village", 40);
		click(game, 150, 30); // nothing there to delete
		expectNothingMore();

		EntryPanel gold = new EntryPanel(palette, game, "old", 30);
		palette.selectEntry(gold);
		game.mouseDown(null, 150 * Game.scale, 30 * Game.scale);
		game.mouseDown(null, 150 * Game.scale, 30 * Game.scale); // once per press
		game.mouseUp(null, 150 * Game.scale, 30 * Game.scale);
		assertEquals(60, sent.readByte());
		assertEquals(30, sent.readByte());
		assertEquals(0, sent.readInt());
		assertEquals((byte) 150, sent.readByte());
		assertEquals(30, sent.readByte());
		sent.readByte();
		sent.readUTF();
		expectNothingMore();

		sendItem(301, 150, 150, "");
		Pickup item = (Pickup) items(game).get(301);
		game.mouseDown(null, 152 * Game.scale, 152 * Game.scale);
		game.mouseDrag(null, 172 * Game.scale, 162 * Game.scale);
		game.mouseUp(null, 172 * Game.scale, 162 * Game.scale);
		assertEquals(170, item.x);
		assertEquals(160, item.y);
		assertEquals(170, item.posX); // dropped there, not at the grab offset
		assertEquals(160, item.posY);
		expectNothingMore();
	}

	@Test
	void listsFieldsAndEntriesTakeOddContent() throws Exception {
		TextBox list = new TextBox(game, 60, 3, false);
		Vector<String> picked = new Vector<>();
		list.setHistory(picked);
		list.typeString("\u000bgem\u000bruby"); // a line break first
		list.onPress(5, 15); // on "gem", which a line break ends
		assertEquals(List.of("gem"), picked);
		assertDoesNotThrow(() -> list.onPress(30, 5)); // on the first line break, with no word before it

		ChatPanel name = field(palette, "nameField");
		name.setActive(true);
		name.setActive(false);
		assertFalse(name.keyDown(null, 'a'));

		// data that is no image gives an entry the size of its border alone
		assertEquals(new Dimension(8, 8), new EntryPanel(palette, game, "village", 5, "AAAA").preferredSize());
	}
}
