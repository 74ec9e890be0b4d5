/*
 * Round-trips data through EncodingOutputStream and the three decoding streams, checking the
 * per-byte key arithmetic, a gzip payload, and end-of-stream behaviour.
 */
package cave.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

import cave.asset.DecryptingInputStream;
import cave.client.sprite.KeyedInputStream;

class PackingStreamsTest {

	static byte[] encode(byte[] plain) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Writes a copy so the caller's array stays as it was for comparison.
		new EncodingOutputStream(out).write(plain.clone());
		return out.toByteArray();
	}

	@Test
	void encodedBytesDecodeBackWithTheLicenseKey() throws Exception {
		byte[] plain = new byte[600];
		for (int i = 0; i < plain.length; i++)
			plain[i] = (byte) (i * 7);
		byte[] packed = encode(plain);

		assertEquals(plain.length, packed.length);
		assertEquals((byte) (plain[0] + Game.licenseBytes[0]), packed[0]);
		// Each byte is shifted by the key byte at its position modulo the key length, wrapping at
		// 256.
		assertEquals((byte) (plain[300] + Game.licenseBytes[300 % Game.licenseBytes.length]), packed[300]);

		byte[] back = new byte[plain.length];
		new DecodingInputStream(new ByteArrayInputStream(packed)).read(back);
		assertArrayEquals(plain, back);
	}

	@Test
	void packedGzipReadsBackAsTheSoundLoaderReadsIt() throws Exception {
		byte[] sound = new byte[5000];
		for (int i = 0; i < sound.length; i++)
			sound[i] = (byte) (i % 251);
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
			out.write(sound);
		}
		// Decoding sits under GZIPInputStream, the order a reader of packed gzip files needs.
		GZIPInputStream in = new GZIPInputStream(new DecodingInputStream(new ByteArrayInputStream(encode(gz.toByteArray()))));
		assertArrayEquals(sound, in.readAllBytes());
	}

	@Test
	void everyUnscramblerGivesBytesAndThenTheEnd() throws Exception {
		byte[] packed = encode(new byte[] { (byte) 200, 1, 2 }); // 200 wraps past 255 when packed
		for (InputStream in : new InputStream[] { new DecodingInputStream(new ByteArrayInputStream(packed)),
				new KeyedInputStream(new ByteArrayInputStream(packed)), new DecryptingInputStream(new ByteArrayInputStream(packed)) }) {
			// read gives 200, not a negative byte, so unscrambled values come back in the range 0
			// to 255.
			assertEquals(200, in.read());
			byte[] rest = new byte[8];
			// Only two bytes remain though seven were asked for; they land at offsets 1 and 2.
			assertEquals(2, in.read(rest, 1, 7));
			assertEquals(1, rest[1]);
			assertEquals(2, rest[2]);
			assertEquals(-1, in.read(rest));
			assertEquals(-1, in.read());
		}
	}
}
