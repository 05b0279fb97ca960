package hu.ixsazo.backstagemobile.fragment;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * zxing's beep manager with counted signals: one beep on success, two on a refusal. The repeats
 * follow each other BEEP_GAP milliseconds apart.
 */
public class BeepManager {
    protected static final long BEEP_GAP = 300;

    private final com.google.zxing.client.android.BeepManager beeper;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public BeepManager(Activity activity) {
        beeper = new com.google.zxing.client.android.BeepManager(activity);
    }

    public void setBeepEnabled(boolean beepEnabled) {
        beeper.setBeepEnabled(beepEnabled);
    }

    public void setVibrateEnabled(boolean vibrateEnabled) {
        beeper.setVibrateEnabled(vibrateEnabled);
    }

    public void playBeepSoundAndVibrate() {
        beeper.playBeepSoundAndVibrate();
    }

    public void playBeepSound(int times) {
        for (int i = 0; i < times; i++) {
            handler.postDelayed(() -> {
                if (beeper.isBeepEnabled()) {
                    beeper.playBeepSound();
                }
            }, i * BEEP_GAP);
        }
    }

    public void playBeepSoundAndVibrate(int times) {
        for (int i = 0; i < times; i++) {
            handler.postDelayed(beeper::playBeepSoundAndVibrate, i * BEEP_GAP);
        }
    }
}
