/*
 * Contract for a player that plays one PlayerItem or a queue starting at an index, moves through
 * next and previous queues, and handles pause, resume, stop and seeking. It reports its State, the
 * current item, and playback and loading progress.
 */
package org.ralnevan.mpr.common.audio;

import java.util.List;

public interface AudioController {

  public State getState();

  public PlayerItem getPlaying();

  public boolean isPlaying();

	public boolean isFinished();

  public void play(final PlayerItem playerItem);

  public void play(final List<? extends PlayerItem> queue, final int startIndex);

	public boolean hasNext();

	public void playNext();

	public void setNextQueue(final List<? extends PlayerItem> nextQueue);

	public boolean hasPrevious();

  public void playPrevious();

  public void setPreviousQueue(final List<? extends PlayerItem> previousQueue);

	public void toggle();

  public void pause();

  public void resume();

  public void stop();

  public void seek(final double perc);

  public void seekTo(int msec);

  public void seekBy(int msec);

  public double getProgress();

  public long getDuration();

  public double getLoadedProgress();

}
