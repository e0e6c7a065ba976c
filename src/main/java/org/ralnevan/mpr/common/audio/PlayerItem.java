/*
 * Something the audio player can play, with its identity, display metadata, audio URL and stream
 * flag.
 */
package org.ralnevan.mpr.common.audio;

import java.io.Serializable;

public interface PlayerItem extends Serializable {

  public int getId();

  public String getArtist();

  public String getCoverArtUrl();

	public String getTitle();

	public String getAudioUrl();

  public boolean isStream();

	public boolean hasAudio();

}
