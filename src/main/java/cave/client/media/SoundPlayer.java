/*
 * Loads a sound clip from a stream into memory and plays it at a position through one audio engine
 * shared by every instance. The first instance creates the engine, prints the available devices,
 * initializes it and attaches a reverb node to its output; later instances reuse all of it. Each
 * instance decodes its own bytes once into a sound, and playAt places that sound and starts it.
 * Errors in either step are printed, not thrown.
 */
package cave.client.media;

import games.rednblack.miniaudio.MAAudioBuffer;
import games.rednblack.miniaudio.MADeviceInfo;
import games.rednblack.miniaudio.MAFormatType;
import games.rednblack.miniaudio.MALogCallback;
import games.rednblack.miniaudio.MALogLevel;
import games.rednblack.miniaudio.MASound;
import games.rednblack.miniaudio.MiniAudio;
import games.rednblack.miniaudio.effect.MAReverbNode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Sound effects using mini-audio.
 *
 */
public final class SoundPlayer implements MALogCallback {

    @Override
    public final void onLog(MALogLevel level, String message) {
        System.out.println(message);
    }

    // shared by all sounds, initialized once
    private static MiniAudio engine;

    private MASound sound;

    // reverb attached to the engine output
    private static MAReverbNode reverb;

    public SoundPlayer(InputStream in) {
        try {
            // The engine and reverb are static, so only the first player sets them up, and that
            // player becomes the engine's log callback.
            if (engine == null) { // If an engine hasn't initialized yet...
                engine = new MiniAudio(null, false, true, false);
                engine.setLogCallback(this);
                MADeviceInfo[] infos = engine.enumerateDevices();
                for (int i = 0; i < infos.length; i++) {
                    System.out.println(infos[i].idAddress + " " + infos[i].name + " " + infos[i].isCapture);
                }
                engine.initEngine(1, -1L, -1L, 0, 0, 0, 0, MAFormatType.F32, false, false, true);

                reverb = new MAReverbNode(engine);
                engine.attachToEngineOutput(reverb, 0);

                engine.setListenerPosition(0.f, 0.f, 0.f);
            }

            // The whole stream is copied into memory in 32 KB chunks, because decodeBytes takes a
            // complete byte array and its length.
            byte cache[] = new byte[32 * 1024];
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream(cache.length);
            int read;
            while ((read = in.read(cache, 0, cache.length)) != -1) {
                byteOut.write(cache, 0, read);
            }
            byte[] bytes = byteOut.toByteArray();
            System.out.println("data length: " + bytes.length);
            MAAudioBuffer audioBuffer = engine.decodeBytes(bytes, bytes.length, 2);
            sound = engine.createSound(audioBuffer);

            // With spatialization on, the position set in playAt is heard relative to the
            // listener, which stays at the origin.
            sound.setSpatialization(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Plays the sound at the given position.
    public final void playAt(float x, float y) {
        try {

            // z is always 0, so every sound sits in the listener's plane.
            sound.setPosition(x, y, 0.0f);
            sound.play();


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
