package cave.client;

/**
 * Receives messages entered by the user.
 */
public interface MessageListener
{

	/**
	 * Called when the user enters a new message.
	 * 
	 * @param message
	 */
	public void onMessage(String message);

}
