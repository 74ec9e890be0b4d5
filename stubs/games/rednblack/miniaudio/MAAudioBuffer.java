package games.rednblack.miniaudio;

/** Stand-in for a miniaudio decoded buffer: it keeps the sound's bytes. */
public class MAAudioBuffer {

    final byte[] data;

    MAAudioBuffer(byte[] data) {
        this.data = data;
    }
}
