package games.rednblack.miniaudio;

import games.rednblack.miniaudio.effect.MAReverbNode;

/**
 * Stand-in for the miniaudio sound device engine, with only the members SoundPlayer calls. It
 * opens no audio device: sounds keep their bytes and report when and where they play.
 */
public class MiniAudio {

    private MALogCallback logCallback;

    public MiniAudio(String backend, boolean a, boolean b, boolean c) {
    }

    public void setLogCallback(MALogCallback callback) {
        logCallback = callback;
    }

    /** No audio device is opened here, so none is listed. */
    public MADeviceInfo[] enumerateDevices() {
        return new MADeviceInfo[0];
    }

    public void initEngine(int listeners, long playbackId, long captureId, int channels, int bufferPeriod,
            int bufferSize, int sampleRate, MAFormatType format, boolean a, boolean b, boolean c) {
        logCallback.onLog(MALogLevel.INFO, "stand-in sound engine, format " + format);
    }

    public void attachToEngineOutput(MAReverbNode node, int bus) {
    }

    /**
     * Ignored in this stub, so printed positions never depend on the listener, unlike miniaudio,
     * where the listener position shapes how sounds are heard.
     */
    public void setListenerPosition(float x, float y, float z) {
    }

    /** Takes the first size bytes of data and keeps them as they are. */
    public MAAudioBuffer decodeBytes(byte[] data, int size, int channels) {
        byte[] taken = new byte[size];
        System.arraycopy(data, 0, taken, 0, size);
        return new MAAudioBuffer(taken);
    }

    public MASound createSound(MAAudioBuffer buffer) {
        return new MASound(buffer);
    }
}
