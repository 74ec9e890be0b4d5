package cave.game;

import java.io.IOException;

/** handlers for the incoming packet codes. */
public interface PacketHandler {

	/**
	 * Connection dispatches each packet code to one of these, e.g. ':' (58) to handleSync and '3'
	 * (51) to handleActor.
	 */
	void handleSync() throws IOException;

	void handleChat() throws IOException;

	void handleCharacter() throws IOException;

	void handleRoom() throws IOException;

	void handleCharacterGone() throws IOException;

	void handleActor() throws IOException;

	void handleMessage() throws IOException;

	void handleItemTaken() throws IOException;

	void handleItemAdded() throws IOException;

	void handleItemRemoved() throws IOException;

	void handleText();

	void handleStory();

}
