/*
 * Runs the client's main in a separate JVM with the argument probe, inside a temporary folder. It
 * then checks that res/probe.gz has become res/probe.hz, scrambled yet still readable by
 * GzipAssetLoader.
 */
package cave.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cave.asset.GzipAssetLoader;

/** The packing mode of the command line, read back by the archive loader. */
class PackerTest {

	@Test
	void packedArchiveReadsBack(@TempDir File folder) throws Exception {
		File res = new File(folder, "res");
		res.mkdir();
		try (GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(new File(res, "probe.gz")))) {
			gz.write("<pack><archives><village id=\"1\"><_5>abc</_5></village></archives></pack>".getBytes());
		}
		// Uses the same java and classpath as this test; the working directory decides where res
		// is looked up, and the output is discarded.
		Process packer = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "cave.client.Game", "probe").directory(folder).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(0, packer.waitFor());

		File packed = new File(res, "probe.hz");
		// Scrambling keeps the length. 0x1f is the first byte of every gzip stream, so the packed
		// first byte is that value plus the first key byte, wrapped to a byte.
		assertEquals(new File(res, "probe.gz").length(), packed.length());
		assertEquals((byte) (0x1f + Game.licenseBytes[0]), Files.readAllBytes(packed.toPath())[0]); // scrambled
		new GzipAssetLoader(packed.toURI().toURL());
		assertEquals("abc", GzipAssetLoader.entries.getMap("village").getString("_5"));
	}
}
