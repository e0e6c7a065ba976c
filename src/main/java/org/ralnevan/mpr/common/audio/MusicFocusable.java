package org.ralnevan.mpr.common.audio;

/**
 * Receives focus callbacks from AudioFocusHelper.
 */
public interface MusicFocusable {

    /** Signals that audio focus was gained. */
	public void onGainedAudioFocus();
    
    /**
	  * Signals that audio focus was lost.
	  * 
	  * @param canDuck If true, audio can continue at a low volume. Otherwise, stop all audio immediately.
	  */
    public void onLostAudioFocus(boolean canDuck);
    
}
