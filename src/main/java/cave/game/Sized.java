/*
 * Declares a single method, size, that returns an int.
 */
package cave.game;

public interface Sized {

	int size();
}
