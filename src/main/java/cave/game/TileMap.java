package cave.game;

/**
 * A grid of cellCount cells, each holding layerSize shorts. It is loaded from and written to a
 * string with two characters per value.
 */
public abstract class TileMap extends GameLoop {
	/** matrix bounds */
	public static int width = 16, height = 16;
	/** the num cells in row */
	public static int chunkWidth = width - 1, chunkHeight = height - 1;
	/**
	 * Computed once when the class initializes, so later changes to width or height do not resize
	 * the map.
	 */
	private static int cellCount = chunkWidth * chunkHeight;
	/** the number of values stored per cell */
	public static int layerSize = 10;
	/** characters per encoded value */
	private static int bytesPerValue = 2,
			rowBytes = layerSize * bytesPerValue;
	private short[][] tiles;
	private static byte[] rowBuffer;
	/** base of the two-character value encoding */
	private static int base;

	static {
		// Static, so it is shared by every TileMap instance.
		rowBuffer = new byte[layerSize << 1];

		// Digit 0 is '0', 1-26 are 'A'-'Z' and 27-52 are 'a'-'z'.
		base = 53;
	}

	public TileMap(long delay) {
		super(delay);
	}

	/**
	 * The value is truncated to a short. Returns the whole re-encoded map.
	 */
	public final String setTile(int cell, int value, byte layer) {
		tiles[cell][layer] = (short) value;
		return toString();
	}

	/** Load a new world. */
	public final void load(String data) {
		// data needs at least 4500 characters or getBytes throws. Each character is truncated to
		// its low byte.
		tiles = new short[cellCount][layerSize];

		// packed and unpacked only feed the printout below. Cells are decoded from data itself.
		String packed = new String(data).replaceAll("000000000000000000", "9")
				.replaceAll("0000000000000000", "8")
				.replaceAll("00000000000000", "7")
				.replaceAll("000000000000", "6")
				.replaceAll("0000000000", "5").replaceAll("00000000", "4")
				.replaceAll("000000", "3").replaceAll("0000", "2")
				.replaceAll("00", "1");

		// debug
		String unpacked = new String(packed).replaceAll("9",
			"000000000000000000").replaceAll("8", "0000000000000000")
				.replaceAll("7", "00000000000000")
				.replaceAll("6", "000000000000").replaceAll("5", "0000000000")
				.replaceAll("4", "00000000").replaceAll("3", "000000")
				.replaceAll("2", "0000").replaceAll("1", "00");

		System.out.println(data + " " + packed + " " + data.length() + " "
				+ packed.length() + " " + data.equals(unpacked));

		// iterate cells
		for (int i = 0; i < cellCount; i++) {

			// copy bytes; read tile chars
			data.getBytes(i * rowBytes, i * rowBytes + rowBytes, rowBuffer, 0);

			// iterate column (10)
			for (int layer = 0; layer < layerSize; layer++) {
				// read ascii tile char
				final String str = new StringBuilder()
						.append((char) rowBuffer[layer * bytesPerValue])
						.append((char) rowBuffer[layer * bytesPerValue + 1])
						.toString();

				// set decoded value
				tiles[i][layer] = (short) decodeValue(str);
			}
			// Cells run row by row, chunkWidth to a row. With 15, cell 17 sits at (2,1).
			final int px = i % TileMap.chunkWidth;
			final int py = i / chunkWidth;

			loadCell("old", i, tiles[i], px, py, (byte) -1);

		}

		// Runs only after every cell is decoded, so all cell data is in place when redrawTile is
		// called.
		for (int i = 0; i < cellCount; i++) {
			redrawTile(i);

		}
	}

	public abstract byte loadCell(String name, int index,
			short[] values, int column, int row, byte layer);

	/** called for every cell after the map was loaded.
	 * 
	 * @param index
	 *            the cell index */
	public abstract void redrawTile(int index);

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		// Values from 0 to 2808 fit two characters. Larger ones widen the string and shift the
		// cells that follow.
		for (int i = 0; i < cellCount; i++) {

			for (int layer = 0; layer < layerSize; layer++) {
				String str = encodeValue(tiles[i][layer]);

				buf.append(str);

			}

		}
		return buf.toString();
	}

	/**
	 * For example, 60 = 1 * 53 + 7 gives "AG". Single digits are padded, so 5 gives "0E" and 0
	 * gives "00".
	 */
	public static String encodeValue(long value) {
		String s = "";
		do {
			int n = (int) (value % base);
			s = (n == 0 ? '0'
					: n < 27 ? (char) ('A' + n
							- 1) : // 64
							(char) ('a' + n - 27)) // 96
					+ s;
			value /= base;
		} while (value > 0);
		if (s.length() == 1)
			s = "0" + s;
		return s;
	}

	/**
	 * The last character is the lowest digit, so "AG" decodes to 1 * 53 + 7 = 60.
	 */
	public static long decodeValue(String str) {
		long value = 0;
		for (int i = 0; i < str.length(); i++) {
			char cur = str.charAt(str.length() - i - 1);
			int n = Character.isLetter(cur) ? Character.isUpperCase(cur) ? cur
					- 65 + 1 : cur - 97 + 27 : Character.getNumericValue(cur);

			value += Math.pow(base, i) * n;
		}
		return value;
	}

}
