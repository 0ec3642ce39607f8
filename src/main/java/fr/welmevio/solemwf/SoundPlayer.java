/*
 * Preloads two short sounds and plays one or the other for a right or wrong result.
 */
package fr.welmevio.solemwf;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class SoundPlayer {
  
  private SoundPool mSndPool;
  private int mRightSound;
  private int mWrongSound;
  
  @SuppressWarnings("deprecation")
  public SoundPlayer(Context ctx) {
    // With one stream, at most one sound plays at a time.
    mSndPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
    loadSounds();
  }
  
  private void loadSounds() {
    // load is asynchronous, so a play right after construction may be silent.
    mRightSound = mSndPool.load(App.context(), R.raw.ping, 1);
    mWrongSound = mSndPool.load(App.context(), R.raw.basso, 1);
  }
  
  public void playSound(boolean isRight) {
    // Plays at full volume on both channels, without looping, at normal rate.
    mSndPool.play(isRight?mRightSound:mWrongSound, 1, 1, 0, 0, 1);
  }
}
