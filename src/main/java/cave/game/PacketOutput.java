/*
 * A DataOutputStream under the packet-writing type name, adding no behavior.
 */
package cave.game;

import java.io.DataOutputStream;
import java.io.OutputStream;

public final class PacketOutput extends DataOutputStream {

	public PacketOutput(final OutputStream out) {
		super(out);
	}
}
