package cave.game;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/** A utility for logging data. */

public final class Log {
	private static DateFormat dateFormat = new SimpleDateFormat(
		"yyyy-MM-dd HH:mm:ss");
	private static boolean enabled = true;

	/**
	 * A null argument is printed as "WARNING: null.". Output appears only while enabled is set.
	 */
	public static void log(final Object object) {
		Object subject = object;
		if (subject == null)
			print(new StringBuilder("WARNING: ").append(subject).append(".")
					.toString());
		else
			print(object);
	}

	/** prints the object if logging is enabled */
	private static void print(Object o) {
		if (enabled)
			System.out.println(o);
	}

}
