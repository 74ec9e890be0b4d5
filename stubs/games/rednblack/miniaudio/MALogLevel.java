package games.rednblack.miniaudio;

/** Stand-in for miniaudio's log levels. */
public enum MALogLevel {
    INFO
}
