/*
 * Switches call audio between the earpiece and the speakerphone through the system AudioManager,
 * and reports each choice. start must come first: it saves the current mode and speaker state,
 * enters communication mode and selects the earpiece. select applies a device, then tells the
 * callback and the listener. stop puts back what start saved and drops both listeners. Every
 * notification lists both devices as available, because availability is never queried.
 */
package cube.media;

import android.content.Context;
import android.media.AudioManager;

import java.util.EnumSet;
import java.util.Set;

/**
 * Routes call audio to the earpiece or the speakerphone through AudioManager. start puts audio in
 * communication mode on the earpiece; stop restores the mode and speaker it found.
 */
public class AudioDeviceManager {

    public enum AudioDevice {
        EARPIECE,
        SPEAKER_PHONE
    }

    public interface AudioDeviceListener {
        void onAudioDevicesChanged(AudioDevice selected, Set<AudioDevice> available);
    }

    public interface Callback {
        void onSpeakerChanged(boolean connected, boolean isSpeakerOn);
    }

    private final AudioManager audioManager;
    private AudioDeviceListener listener;
    private Callback callback;
    private AudioDevice selected = AudioDevice.EARPIECE;
    /**
     * Set by start and written back by stop; holds nothing useful before start runs.
     */
    private int savedMode;
    private boolean savedSpeakerOn;

    private AudioDeviceManager(Context context) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static AudioDeviceManager create(Context context) {
        return new AudioDeviceManager(context);
    }

    public void start(AudioDeviceListener listener, Callback callback) {
        this.listener = listener;
        this.callback = callback;
        this.savedMode = audioManager.getMode();
        this.savedSpeakerOn = audioManager.isSpeakerphoneOn();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        apply(AudioDevice.EARPIECE);
        notifyListener();
    }

    public void select(AudioDevice device) {
        apply(device);
        if (null != callback) {
            // The connected flag is read live from the wired-headset state, not tracked by this
            // class.
            callback.onSpeakerChanged(audioManager.isWiredHeadsetOn(), audioManager.isSpeakerphoneOn());
        }
        notifyListener();
    }

    public AudioDevice getSelected() {
        return selected;
    }

    public void stop() {
        audioManager.setSpeakerphoneOn(savedSpeakerOn);
        audioManager.setMode(savedMode);
        listener = null;
        callback = null;
    }

    private void apply(AudioDevice device) {
        // Any device other than SPEAKER_PHONE turns the speaker off, so EARPIECE simply means
        // speaker off.
        audioManager.setSpeakerphoneOn(AudioDevice.SPEAKER_PHONE == device);
        selected = device;
    }

    private void notifyListener() {
        if (null != listener) {
            listener.onAudioDevicesChanged(selected, EnumSet.allOf(AudioDevice.class));
        }
    }
}
