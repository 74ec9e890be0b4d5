/*
 * Checks TileMap's text form. load decodes a 4500-character string, which is 225 cells of 10
 * two-character values, hands each cell to loadCell, redraws every cell, and toString returns the
 * same text. setTile changes a single value.
 */
package cave.game;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TileMapTest {

	/** Records what the map hands to its view. */
	static class RecordingMap extends TileMap {
		final List<int[]> chunks = new ArrayList<>();
		final List<Integer> redrawn = new ArrayList<>();

		RecordingMap() {
			super(20);
		}

		@Override
		public byte loadCell(String name, int index, short[] data, int column, int row, byte layer) {
			// Keeps the index, data[0] and data[9], column, row and layer of each cell passed in.
			chunks.add(new int[] { index, data[0], data[9], column, row, layer });
			return layer;
		}

		@Override
		public void redrawTile(int index) {
			redrawn.add(index);
		}

		@Override
		public void processInput() {
		}
	}

	static String mapWith(int cell, int layer, String value) {
		StringBuilder map = new StringBuilder("00".repeat(4500 / 2));
		// The value at a cell and layer starts at (cell * 10 + layer) * 2; for example cell 3,
		// layer 9 starts at 78.
		map.replace((cell * 10 + layer) * 2, (cell * 10 + layer) * 2 + 2, value);
		return map.toString();
	}

	@Test
	void loadDecodesEveryCellThenRedrawsThemAll() {
		RecordingMap map = new RecordingMap();
		String data = mapWith(17, 0, "AG");
		map.load(data);

		assertEquals(225, map.chunks.size());
		int[] cell17 = map.chunks.get(17);
		// Rows are 15 cells wide (225 is 15 by 15), so cell 17 is column 2, row 1. "AG" arrives in
		// data[0] as 60.
		assertArrayEquals(new int[] { 17, 60, 0, 2, 1, -1 }, cell17);
		assertEquals(225, map.redrawn.size());
		assertEquals(224, map.redrawn.get(224));
		assertEquals(data, map.toString());
	}

	@Test
	void setTileChangesOneValueAndReturnsTheWholeMap() {
		RecordingMap map = new RecordingMap();
		map.load(mapWith(0, 0, "00"));

		String encoded = map.setTile(3, 1141, (byte) 9);

		assertEquals(mapWith(3, 9, TileMap.encodeValue(1141)), encoded);
		assertEquals(encoded, map.toString());
	}

	@Test
	void shortMapIsRefused() {
		// Two characters are far fewer than the 4500 that load reads, so it throws
		// StringIndexOutOfBoundsException.
		assertThrows(StringIndexOutOfBoundsException.class, () -> new RecordingMap().load("00"));
	}

	@Test
	void valuesUseTwoBase53Characters() {
		// The cases fit digits 0, then A–Z for 1–26 and a–z for 27–52, high digit first: "AG" is 1
		// * 53 + 7 = 60. Two digits cover 0 to 2808, so 2809 needs three.
		assertEquals("AG", TileMap.encodeValue(60));
		assertEquals("0E", TileMap.encodeValue(5));
		assertEquals("00", TileMap.encodeValue(0));
		assertEquals("Ta", TileMap.encodeValue(20 * 53 + 27));
		assertEquals(60, TileMap.decodeValue("AG"));
		assertEquals(27, TileMap.decodeValue("0a"));
		for (int v : new int[] { 1, 52, 53, 801, 1141, 2808 })
			assertEquals(v, TileMap.decodeValue(TileMap.encodeValue(v)));
		assertEquals(3, TileMap.encodeValue(2809).length());
	}
}
