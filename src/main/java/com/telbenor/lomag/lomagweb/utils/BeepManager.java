package com.telbenor.lomag.lomagweb.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.Log;

import com.telbenor.lomag.lomagweb.R;

import java.io.IOException;

/**
 * Plays the bundled error sound and vibrates. Exceptions are caught and logged rather than thrown
 * to the caller.
 */
public final class BeepManager {

    private static final String TAG = BeepManager.class.getSimpleName();

  private static final float BEEP_VOLUME = 0.10f;
  private static final long VIBRATE_DURATION = 200L;

  private boolean playBeep;
  private boolean vibrate;
  private final Activity activity;
  private MediaPlayer mediaPlayer;

  public BeepManager(Activity activity) {
    this.vibrate = true;
    this.activity = activity;
    this.mediaPlayer = null;
    updatePrefs();
  }

  /**
   * Rechecks the ringer mode. The player is built on the first call that allows a beep and then
   * kept. A later silent ringer only stops start() being called.
   */
  public void updatePrefs() {
    playBeep = shouldBeep(activity);
    if (playBeep) {
      try {
        if (mediaPlayer == null) {
          // Lets this activity's volume keys adjust the music stream the beep plays on.
          activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
          mediaPlayer = buildMediaPlayer(activity);
        }
      } catch (SecurityException ex) {
        Log.e("BeepManager updatePrefs SecurityException ", ex.toString() + "");
      } catch (Exception ex) {
        Log.e("BeepManager updatePrefs Exception ", ex.toString() + "");
      }
    }
  }

  public void playBeepSoundAndVibrate() {
    try {
      if (playBeep && mediaPlayer != null) {
        mediaPlayer.start();
      }
      // vibrate is set true in the constructor and not changed here, so vibration ignores the
      // ringer mode.
      if (vibrate) {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(VIBRATE_DURATION);
      }
    } catch (SecurityException ex) {
      Log.e("BeepManager playBeepSoundAndVibrate SecurityException ", ex.toString() + "");
    } catch (Exception ex) {
      Log.e("BeepManager playBeepSoundAndVibrate Exception ", ex.toString() + "");
    }
  }

  private static boolean shouldBeep(Context activity) {
    // Defaults to beeping when the ringer mode cannot be read.
    boolean shouldPlayBeep = true;
    try {
      AudioManager audioService = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
      if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
        shouldPlayBeep = false;
      }
    } catch (SecurityException ex) {
      Log.e("BeepManager shouldBeep SecurityException ", ex.toString() + "");
    } catch (Exception ex) {
      Log.e("BeepManager shouldBeep Exception ", ex.toString() + "");
    }
    return shouldPlayBeep;
  }

  private static MediaPlayer buildMediaPlayer(Context activity) {
    MediaPlayer mediaPlayer = new MediaPlayer();
    try {
      mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
          // Rewinds after playback so the next start() plays from the beginning.
          mp.seekTo(0);
        }
      });
      AssetFileDescriptor file = activity.getResources().openRawResourceFd(R.raw.error_sound);
      try {
        mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        file.close();
        mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
        mediaPlayer.prepare();
      } catch (IOException ioe) {
        Log.w(TAG, ioe);
        // With no player, only vibration happens. The next updatePrefs with a normal ringer tries
        // to build the player again.
        mediaPlayer = null;
      }
    } catch (SecurityException ex) {
      Log.e("BeepManager shouldBeep SecurityException ", ex.toString() + "");
    } catch (Exception ex) {
      Log.e("BeepManager shouldBeep Exception ", ex.toString() + "");
    }
    return mediaPlayer;
  }

}
