package cave.game;

import java.io.IOException;

/** handlers for the incoming packet codes. */
public interface PacketHandler {

	/**
	 * Each method is named after the byte value that Connection dispatches to it, e.g. ':' is 58
	 * and '3' is 51.
	 */
	void handleOpcode58() throws IOException;

	void handleOpcode52() throws IOException;

	void handleOpcode53() throws IOException;

	void handleOpcode54() throws IOException;

	void handleOpcode55() throws IOException;

	void handleOpcode51() throws IOException;

	void handleOpcode56() throws IOException;

	void handleOpcode59() throws IOException;

	void handleOpcode60() throws IOException;

	void handleOpcode61() throws IOException;

	void handleOpcode62();

	void handleOpcode63();

}
