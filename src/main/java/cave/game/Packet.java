package cave.game;

import java.io.IOException;

/** network packet */
public interface Packet {

	/** A unique code value for the packet. */
	byte getType();

	/** Write a packet sequence being dependent on implementation. */
	void write(PacketOutput out) throws IOException;

}
