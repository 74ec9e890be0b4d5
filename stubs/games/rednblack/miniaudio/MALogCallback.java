package games.rednblack.miniaudio;

/** Stand-in for miniaudio's log callback. */
public interface MALogCallback {
    void onLog(MALogLevel level, String message);
}
