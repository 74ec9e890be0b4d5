package games.rednblack.miniaudio;

/**
 * Stand-in for a miniaudio sound: it plays on no device, and prints what it plays and where.
 */
public class MASound {

    private final MAAudioBuffer buffer;
    private float x, y, z;

    MASound(MAAudioBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * The flag is ignored in this stub, unlike miniaudio, which switches 3D positioning of the
     * sound with it.
     */
    public void setSpatialization(boolean spatialization) {
    }

    public void setPosition(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void play() {
        System.out.println("sound: " + buffer.data.length + " bytes at (" + x + ", " + y + ", " + z + ")");
    }
}
