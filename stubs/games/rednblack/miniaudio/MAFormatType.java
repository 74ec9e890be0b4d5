package games.rednblack.miniaudio;

/** Stand-in for miniaudio's sample formats. */
public enum MAFormatType {
    F32
}
