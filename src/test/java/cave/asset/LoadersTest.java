/*
 * Checks the three XML asset loaders and the shared parser. Each test writes a document to a
 * temporary file, hands its URL to a loader, then reads the results back through the loader's
 * static entries or getEntry. The gzip test packs its document the same way the shipped archives
 * are packed. The last test checks that bad input surfaces as AssetException with a line
 * reference.
 */
package cave.asset;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

import cave.client.EncodingOutputStream;
import cave.client.media.Rect;

class LoadersTest {

	/**
	 * Loaders take URLs, so content goes through a temp file that is removed at JVM exit.
	 */
	static URL file(byte[] content) throws Exception {
		File file = File.createTempFile("asset", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), content);
		return file.toURI().toURL();
	}

	/**
	 * Mixes what the parser must cope with: a declaration, a comment, a CRLF line end, single
	 * quotes, an entity, CDATA, and an element nested three deep.
	 */
	static final String DOC = "<?xml version=\"1.0\"?>\n<!-- entries -->\n<cave>\r\n"
			+ "<host name=\"localhost\" port='7'/>\n"
			+ "<item id=\"30\" name=\"a &amp; b\"><frame>2</frame><note><![CDATA[<x>]]></note></item>\n"
			+ "<group><deep id=\"9\" name=\"deep\"/></group>\n"
			+ "</cave>";

	@Test
	void assetLoaderKeepsDepthOneAndTwoByIdOrTag() throws Exception {
		new AssetLoader(file(DOC.getBytes()));
		assertEquals("7", AssetLoader.entries.getMap("host").getString("port"));
		assertEquals(7, AssetLoader.entries.getMap("host").getInt("port"));
		AttributeMap item = AssetLoader.getEntry(30);
		assertEquals("a & b", item.getString("name"));
		assertEquals("2", item.getString("frame"));
		assertEquals("<x>", item.getString("note"));
		// The root is kept by its tag, while deep, three levels down inside group, is dropped even
		// though it has an id.
		assertNotNull(AssetLoader.entries.getMap("cave"));
		assertNull(AssetLoader.getEntry(9));
	}

	@Test
	void simpleAssetLoaderReadsTheSameWay() throws Exception {
		new SimpleAssetLoader(file("<tiles><tile id=\"97\" layer=\"2\" friction=\"2\"/></tiles>".getBytes()));
		assertEquals(2, SimpleAssetLoader.getEntry(97).getInt("layer"));
		// A present value is divided by the second argument: "2" over 100 gives 0.02.
		assertEquals(0.02f, SimpleAssetLoader.getEntry(97).getFloat("friction", 100));
		assertEquals(100f, SimpleAssetLoader.getEntry(97).getFloat("altitude", 100)); // missing: the default
		assertNull(SimpleAssetLoader.getEntry(98));
	}

	@Test
	void gzipLoaderUnscramblesAndKeysArchivesByTag() throws Exception {
		String doc = "<pack><archives><village id=\"1\"><_3>abc</_3><_4>def</_4></village>"
				+ "<dungeon id=\"2\"><_1>ghi</_1></dungeon></archives></pack>";
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
			out.write(doc.getBytes());
		}
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		new EncodingOutputStream(packed).write(gz.toByteArray());

		new GzipAssetLoader(file(packed.toByteArray()));
		assertEquals("abc", GzipAssetLoader.entries.getMap("village").getString("_3"));
		assertEquals("def", GzipAssetLoader.entries.getMap("village").getString("_4"));
		assertEquals("ghi", GzipAssetLoader.entries.getMap("dungeon").getString("_1"));
		// Archive entries are keyed by tag only, so the id attribute 1 finds nothing.
		assertNull(GzipAssetLoader.entries.get(1));

		// without the scrambling the gzip header is not found
		assertThrows(AssetException.class, () -> new GzipAssetLoader(file(gz.toByteArray())));
	}

	@Test
	void parserReportsStartsTextAndEndsInOrder() throws Exception {
		List<String> events = new ArrayList<>();
		Rect.parseXml(new AssetHandler() {
			public void onElementStart(String tag, AttributeMap atts) { events.add("<" + tag + atts); }
			public void onElementEnd() { events.add(">"); }
			public void onText(String text) { events.add(text); }
		}, new StringReader("<a k=\"1\">t&#65;&#x42;<b/></a>ignored"));
		// The numeric references decode to A and B, the self-closing b gives both a start and an
		// end, and text after the root's end is never reported.
		assertEquals(List.of("<a{k=1}", "tAB", "<b{}", ">", ">"), events);
	}

	@Test
	void malformedDocumentsRaiseAssetException() {
		// Covers empty input, an unclosed element, an unquoted value, an unknown entity, a missing
		// equals sign and a space after a closing slash.
		for (String doc : new String[] { "", "<a><b></b>", "<a x=1></a>", "<a>&nope;</a>", "<a x\"1\"></a>", "<a/ >" }) {
			AssetException e = assertThrows(AssetException.class, () -> new AssetLoader(file(doc.getBytes())), doc);
			assertTrue(e.getMessage().contains("near line"), e.getMessage());
		}
		assertThrows(AssetException.class, () -> new SimpleAssetLoader(new URL("file:/no/such/file.xml")));
	}
}
