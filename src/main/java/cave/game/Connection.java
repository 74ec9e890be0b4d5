package cave.game;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;

/** Sends and receives packets over a socket. */
public abstract class Connection extends GameLoop implements PacketHandler {

	private Socket socket;

	protected PacketInput input;
	protected PacketOutput output;
	protected boolean loggedIn;

	private int idleTicks;

	/**
	 * processInput locks on input, so this must run before the loop starts.
	 */
	public final void connect(final Socket socket) throws IOException {
		this.socket = socket;

		try {
			// No-delay sends each flushed packet at once. A timeout of 0 lets readByte block
			// indefinitely.
			socket.setTcpNoDelay(true);
			socket.setSoTimeout(0);
		} catch (NoSuchMethodError e) {
			System.out.println("WARNING: Nagle's algorithm enabled.");
		}

		input = new PacketInput(socket.getInputStream());
		output = new PacketOutput(socket.getOutputStream());
	}

	/** Until logged in, an exception is thrown when a bad packet is received,
	 * causing the connection to abort.
	 * 
	 * @return THe value. */
	public final boolean isLoggedIn() {
		return loggedIn;
	}

	// ---------------------------
	// CONNECTION
	// ---------------------------
	public final void disconnect() {
		try {
			if (input != null)
				input.close();
			if (output != null)
				output.close();
			if (socket != null)
				socket.close();
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	// ---------------------------
	// NETWORK
	// ---------------------------
	public final synchronized void send(final Packet packet)
			throws IOException {
		// The method is synchronized so that the type byte, body and flush of one packet are never
		// interleaved with another sender's.
		output.writeByte(packet.getType());
		packet.write(output);
		flushOutput();
	}

	public final synchronized void flushOutput() throws IOException {
		output.flush();
	}

	public abstract void onError(final NetException e);

	// ---------------------------
	// RECEIVE LOOP
	// ---------------------------
	@Override
	public final void processInput() {
		try {
			// One thread consumes a whole packet (code plus handler reads) at a time.
			synchronized (input) {
				final byte code = input.readByte();
				idleTicks = 0; // reset
				// Codes are ASCII characters, e.g. '3' is 51.
				switch (code) {
				// entities
				case (byte) ':':
					handleSync();
					break;
				case (byte) '4':
					handleChat();
					break;
				case (byte) '5':
					handleCharacter();
					break;
				case (byte) '6':
					handleRoom();
					break;
				case (byte) '7':
					handleCharacterGone();
					break;
				case (byte) '3':
					handleActor();
					break;
				case (byte) '8':
					handleMessage();
					break;
				// tiles
				case (byte) ';':
					handleItemTaken();
					break;
				case (byte) '<':
					handleItemAdded();
					break;
				case (byte) '=':
					handleItemRemoved();
					break;
				case (byte) '>':
					handleText();
					break;
				case (byte) '?':
					handleStory();
					break;

				// exit
				case (byte) '9':
				case (byte) '@':
					// ok
					break;
				default:
					Log.log("Received bad sequence '" + code + "'.");
					// Before login the error goes to onError. Once logged in, the byte is only
					// logged and reading continues with the next byte.
					if (!loggedIn)
						throw new NetException("bad sequence '" + code + "'");
					break;
				}
			}
		} catch (NetException e) {
			// processInput returns normally afterwards, so the loop keeps running unless onError
			// stops it.
			onError(e);
		} catch (IOException e) {
			// Any IOException, including end of stream, is reported as a forced exit stamped with
			// hour and minute.
			final Date date = new Date();
			onError(new NetException(
				date.getHours() + ":" + date.getMinutes() + " forced exit", e));
		}

	}

}
