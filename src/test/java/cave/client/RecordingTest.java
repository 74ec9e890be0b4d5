/*
 * Checks the /rec chat command end to end on a loopback game. It also checks, on its own, the
 * frame order and per-frame GIF metadata that Rect.writeAnimatedGif produces; read opens any
 * ImageIO input with the first reader found for it.
 */
package cave.client;

import static cave.client.Driver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;

import cave.client.media.Rect;

/** Recording the view into animation.gif from the chat line. */
class RecordingTest {

	static ImageReader read(Object input) throws Exception {
		ImageInputStream stream = ImageIO.createImageInputStream(input);
		ImageReader reader = ImageIO.getImageReaders(stream).next();
		reader.setInput(stream);
		return reader;
	}

	@Test
	void recordingWritesTheFramesAsAnAnimatedGif() throws Exception {
		System.setProperty("scale", "1"); // 500 frames of 240 x 240
		Game game = startOnLoopback();
		enterOnLoopback(game);
		GameView view = screen(game);
		File gif = new File("animation.gif");
		// Removed first, so the later read cannot pick up a file left from an earlier run.
		gif.delete();
		try {
			type(game, "/rec");
			// Key 10 acts as Enter and key 8 as Backspace, as the box contents in the steps below
			// show.
			game.keyDown(null, 10);
			assertTrue(view.recording);
			assertEquals(500, view.recentFrames.length);
			// Lets a few frames be captured before the chat line is sent.
			waitFor(() -> view.frameIndex > 5);

			for (int i = 0; i < 4; i++) // "/rec" is not sent, so it stays in the box
				game.keyDown(null, 8);
			type(game, "lol");
			game.keyDown(null, 10);
			assertEquals(52, sent.readByte());
			assertEquals("lol", sent.readUTF());
			waitFor(() -> view.recording); // goes on once the file is written
			ImageReader reader = read(gif);
			// Expects one GIF frame per slot of recentFrames, 500 in all, each 240 wide since
			// scale is 1.
			assertEquals(500, reader.getNumImages(true));
			assertEquals(240, reader.read(0).getWidth());

			// "lol" also stays in the box after it is sent, so three backspaces clear it before
			// /rec is typed again to stop recording.
			for (int i = 0; i < 3; i++)
				game.keyDown(null, 8);
			type(game, "/rec");
			game.keyDown(null, 10);
			assertFalse(view.recording);
			assertNull(view.recentFrames);
		} finally {
			gif.delete();
		}
	}

	@Test
	void framesAfterTheNewestComeFirstWithTheLoopOnTheFirst() throws Exception {
		// Each frame is one pixel of colour 0x330000 times its number, so a decoded pixel shows
		// which source frame it came from.
		BufferedImage[] frames = new BufferedImage[5];
		for (int i = 0; i < frames.length; i++) {
			frames[i] = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
			frames[i].setRGB(0, 0, 0x330000 * (i + 1));
		}
		int[][] orders = { { 1, 2, 3, 4, 0, 1 }, { 4, 4, 0, 1, 2, 3 } }; // first, then the order
		for (int[] order : orders) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// With first 1 the output runs 1, 2, 3, 4, 0, and with 4 it runs 4, 0, 1, 2, 3. The
			// frame at the given index leads and the rest follow cyclically.
			Rect.writeAnimatedGif(out, frames, 100, 3, order[0]);
			ImageReader reader = read(new ByteArrayInputStream(out.toByteArray()));
			for (int i = 0; i < 5; i++) {
				assertEquals(frames[order[i + 1]].getRGB(0, 0), reader.read(i).getRGB(0, 0));
				IIOMetadataNode tree = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
				// Every frame gets delayTime 2, and only frame 0 carries the application extension
				// that makes the GIF loop.
				assertEquals("2", ((IIOMetadataNode) tree.getElementsByTagName("GraphicControlExtension").item(0)).getAttribute("delayTime"));
				assertEquals(i == 0 ? 1 : 0, tree.getElementsByTagName("ApplicationExtension").getLength());
			}
		}
	}
}
