/*
 * Loads the real cave.xml, tile.xml and hero.bin from the classpath and checks that the entries
 * the client looks up exist and hold usable values.
 */
package cave.asset;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import cave.client.Game;

/** The resources the client loads at start, read through its own loaders. */
class ShippedResourcesTest {

	@Test
	void dataFilesHoldWhatTheCodeAsksFor() throws Exception {
		new AssetLoader(getClass().getResource("/cave.xml"));
		AttributeMap host = AssetLoader.entries.getMap("host");
		assertEquals("localhost", host.getString("name"));
		assertTrue(host.getInt("port") > 0);
		for (int character : new int[] { 10, 11 }) {
			AttributeMap entry = AssetLoader.getEntry(character);
			assertTrue(entry.getInt("strength") > 0);
			// A character's attack is the id of another entry, which must have a name.
			assertNotNull(AssetLoader.getEntry(entry.getInt("attack")).getString("name"));
		}
		assertTrue(AssetLoader.getEntry(30).getBoolean("pickup"));

		new SimpleAssetLoader(getClass().getResource("/tile.xml"));
		// Each listed tile id must be present; a missing one makes getEntry give null and getInt
		// fail.
		for (int tile : new int[] { 1, 2, 49, 97, 100, 801, 824, 854, 877, 1141 })
			assertTrue(SimpleAssetLoader.getEntry(tile).getInt("layer") >= 0, "tile " + tile);
	}

	@Test
	void heroArchiveHoldsTilesAndCharacterSheets() throws Exception {
		new GzipAssetLoader(getClass().getResource("/hero.bin"));
		for (int id : new int[] { 1, 2, 40, 49, 97, 100 })
			assertNotNull(GzipAssetLoader.entries.getMap("village").getString("_" + id), "village " + id);
		for (int id : new int[] { 1, 24, 54, 77, 341 })
			assertNotNull(GzipAssetLoader.entries.getMap("dungeon").getString("_" + id), "dungeon " + id);
		// Four weapon sheets with frames 9 to 44 inclusive, 36 each; every frame is Base64 PNG
		// data that must decode to an image 48 pixels wide.
		for (String sheet : new String[] { "bow_blue", "spear_blue", "sword_blue", "axe_blue" })
			for (int frame = 9; frame <= 44; frame++) {
				String png = GzipAssetLoader.entries.getMap(sheet).getString("_" + frame);
				BufferedImage image = ImageIO.read(new ByteArrayInputStream(Game.decodeBase64(png)));
				assertEquals(48, image.getWidth());
			}
	}
}
