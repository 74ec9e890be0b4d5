/*
 * Tees System.out into a buffer while still echoing it to the console. It then counts the sound
 * engine's printed play lines at a position, to check that a status message, a lever click and a
 * speech bubble each play exactly one sound.
 */
package cave.client;

import static cave.client.Driver.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** Sounds go through SoundPlayer to the sound device's stand-in, which tells what it plays. */
class SoundTest {

	static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	static int played(String where) {
		String text;
		synchronized (printed) {
			text = printed.toString();
		}
		// The -1 limit keeps trailing empty parts, so the piece count minus one is the number of
		// matches.
		return text.split("sound: 844 bytes at \\(" + where + "\\)", -1).length - 1;
	}

	@Test
	void statusLinesLeversAndBubblesPlay() throws Exception {
		PrintStream console = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				console.write(b);
				synchronized (printed) {
					printed.write(b);
				}
			}
		}, true));
		Game game = startOnLoopback();
		String centre = "0.0, 0.0, 0.0";

		int before = played(centre);
		reply.writeByte('8');
		reply.writeByte(1); // a status line: wrong password
		waitFor(() -> played(centre) == before + 1);

		reply.writeByte('8');
		reply.writeByte(2);
		waitFor(() -> screen(game).getActor(13) != null);
		int form = played(centre);
		click(game, 80, 120); // a lever
		waitFor(() -> played(centre) == form + 1);

		enterOnLoopback(game); // at (100, 100)
		reply.writeByte('4');
		reply.writeInt(100);
		reply.writeUTF("hi"); // a speech bubble, placed by the speaker
		waitFor(() -> played((100 - 96) / 96f + ", " + (100 - 96) / 96f + ", 0.0") == 1);
		System.setOut(console);
	}
}
