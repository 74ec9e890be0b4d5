/*
 * Checked exception for network failures, built from a message, a cause, or both.
 */
package cave.game;

@SuppressWarnings("serial")
public final class NetException extends Exception {

	public NetException(final String message) {
		super(message);
	}

	public NetException(final Throwable cause) {
		super(cause);
	}

	public NetException(final String message, final Throwable cause) {
		super(message, cause);
	}

}
