package games.rednblack.miniaudio;

/** Stand-in for a miniaudio device entry, with the fields SoundPlayer prints. */
public class MADeviceInfo {
    public long idAddress;
    public String name;
    public boolean isCapture;
}
