/*
 * Drives Connection from fixed byte arrays through a subclass whose handlers only record a number.
 * This checks processInput's dispatch, its treatment of unknown bytes before and after login, and
 * end of stream, all without a socket.
 */
package cave.game;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConnectionTest {

	/** Notes each handler the dispatch reaches. */
	static class RecordingConnection extends Connection {
		final List<Integer> handled = new ArrayList<>();
		final List<NetException> errors = new ArrayList<>();

		/**
		 * Each int becomes one byte of the inherited input. Since no handler reads further, every
		 * processInput call consumes exactly one code byte.
		 */
		RecordingConnection(boolean loggedIn, int... bytes) {
			byte[] data = new byte[bytes.length];
			for (int i = 0; i < bytes.length; i++)
				data[i] = (byte) bytes[i];
			input = new PacketInput(new ByteArrayInputStream(data));
			this.loggedIn = loggedIn;
		}

		@Override
		public void onError(NetException e) {
			errors.add(e);
		}

		/**
		 * Each handler records the byte value of the code that reaches it, for example ':' is 58
		 * and '3' is 51. The expected list therefore reads as the codes sent.
		 */
		public void handleSync() { handled.add(58); }
		public void handleChat() { handled.add(52); }
		public void handleCharacter() { handled.add(53); }
		public void handleRoom() { handled.add(54); }
		public void handleCharacterGone() { handled.add(55); }
		public void handleActor() { handled.add(51); }
		public void handleMessage() { handled.add(56); }
		public void handleItemTaken() { handled.add(59); }
		public void handleItemAdded() { handled.add(60); }
		public void handleItemRemoved() { handled.add(61); }
		public void handleText() { handled.add(62); }
		public void handleStory() { handled.add(63); }
	}

	@Test
	void eachCodeReachesItsHandler() {
		int[] codes = { ':', '4', '5', '6', '7', '3', '8', ';', '<', '=', '>', '?', '9', '@' };
		RecordingConnection connection = new RecordingConnection(true, codes);
		for (int i = 0; i < codes.length; i++)
			connection.processInput();
		// The last two codes, '9' (57) and '@' (64), reach none of these handlers and raise no
		// error while logged in.
		assertEquals(List.of(58, 52, 53, 54, 55, 51, 56, 59, 60, 61, 62, 63), connection.handled);
		assertTrue(connection.errors.isEmpty());
	}

	@Test
	void badByteIsAnErrorBeforeLogin() {
		RecordingConnection connection = new RecordingConnection(false, 1, '3');
		// Before login, byte 1 gives one error naming it, and the '3' behind it is not reached in
		// that call.
		connection.processInput();
		assertEquals(1, connection.errors.size());
		assertEquals("bad sequence '1'", connection.errors.get(0).getMessage());
		assertTrue(connection.handled.isEmpty());
	}

	@Test
	void badByteIsSkippedOnceLoggedIn() {
		RecordingConnection connection = new RecordingConnection(true, 1, '3');
		// Once logged in, the unknown byte is passed over without an error, and the second call
		// handles the '3'.
		connection.processInput();
		connection.processInput();
		assertTrue(connection.errors.isEmpty());
		assertEquals(List.of(51), connection.handled);
	}

	@Test
	void endOfStreamIsAForcedExit() {
		RecordingConnection connection = new RecordingConnection(true);
		// An empty input hits end of stream on the first read. That is reported as one error whose
		// cause is the EOFException.
		connection.processInput();
		assertEquals(1, connection.errors.size());
		assertTrue(connection.errors.get(0).getMessage().endsWith(" forced exit"));
		assertInstanceOf(EOFException.class, connection.errors.get(0).getCause());
	}
}
