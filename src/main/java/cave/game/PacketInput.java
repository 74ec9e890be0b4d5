/*
 * A DataInputStream under the packet-reading type name, adding no behavior.
 */
package cave.game;

import java.io.DataInputStream;
import java.io.InputStream;

public final class PacketInput extends DataInputStream {
	public PacketInput(final InputStream in) {
		super(in);
	}
}
