/*
 * Parses the server's packets on a daemon thread into arrays whose first element is the boxed code
 * character, and queues them. Tests send through out, register or chat, then wait with next, which
 * drops every other packet queued ahead of the one it wants.
 */
package cave.client;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import cave.game.PacketInput;
import cave.game.PacketOutput;
import cave.game.record.ObjectRecord;
import cave.game.record.UserRecord;

/** Another player on a plain socket, reading the server's packets in the client's protocol. */
final class RawClient implements AutoCloseable {

	final Socket socket;
	final PacketOutput out;
	private final PacketInput in;
	private final BlockingQueue<Object[]> received = new LinkedBlockingQueue<>();
	/**
	 * Stays -1 until the reader meets its first character packet with the true flag. It is written
	 * on the reader thread and read by the test thread, hence volatile.
	 */
	volatile int uid = -1;

	RawClient() throws Exception {
		socket = new Socket("localhost", Driver.port());
		in = new PacketInput(socket.getInputStream());
		out = new PacketOutput(socket.getOutputStream());
		// Loops until a read fails, which is how close ends it. As a daemon it never keeps the JVM
		// running.
		Thread reader = new Thread(() -> {
			try {
				while (true)
					received.add(read());
			} catch (IOException closed) {
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	private Object[] read() throws IOException {
		char code = (char) in.readByte();
		switch (code) {
		case ':':
			return new Object[] { code, in.readBoolean(), in.readLong() };
		case '4':
			return new Object[] { code, in.readInt(), in.readUTF() };
		case '5':
			if (!in.readBoolean())
				return new Object[] { code, in.readByte(), in.readInt(), in.readByte(), in.readByte(), in.readByte(), in.readUTF() };
			byte type = in.readByte();
			int id = in.readInt();
			String name = in.readUTF();
			in.readInt();
			in.readInt();
			// The reader expects one more string only in the first flagged packet, whose id
			// becomes uid; later flagged packets end after the two skipped ints.
			if (uid < 0) {
				in.readUTF();
				uid = id;
			}
			return new Object[] { code, type, id, name };
		case '6':
			UserRecord room = new UserRecord();
			room.readFrom(in);
			return new Object[] { code, room.getData() };
		case '7':
		case '=':
			return new Object[] { code, in.readInt() };
		case '3':
			return new Object[] { code, (int) in.readShort(), in.readByte(), in.readFloat(), in.readFloat(), in.readByte(), in.readByte() };
		case '8':
			byte message = in.readByte();
			if (message == 7)
				return new Object[] { code, message, in.readShort() };
			if (message == 11)
				return new Object[] { code, message, in.readUTF(), in.readUTF() };
			return new Object[] { code, message };
		case ';':
		case '<':
			ObjectRecord item = new ObjectRecord();
			item.setType(in.readByte());
			item.readFrom(in);
			return new Object[] { code, item };
		// Any other code is read as having no payload, so only the code byte is consumed.
		default:
			return new Object[] { code };
		}
	}

	/** The next packet with this code, skipping the others. */
	Object[] next(char code) throws InterruptedException {
		// Each poll waits up to 5 s, so the wait restarts after every skipped packet. The char
		// code boxes to Character, which matches the Character stored at element 0.
		for (Object[] packet; (packet = received.poll(5, TimeUnit.SECONDS)) != null;)
			if (packet[0].equals(code))
				return packet;
		throw new AssertionError("no packet '" + code + "'");
	}

	/** Registers and enters; gives the map of the room entered. */
	String register(String name) throws Exception {
		out.writeByte(57);
		out.writeUTF(name);
		out.writeUTF("pw");
		out.writeUTF(name + "@example.org");
		out.writeByte(10);
		out.writeInt(0xff336699);
		return (String) next('6')[1];
	}

	void chat(String text) throws IOException {
		out.writeByte(52);
		out.writeUTF(text);
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
