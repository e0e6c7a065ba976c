/*
 * Playback states an AudioController reports through getState.
 */
package org.ralnevan.mpr.common.audio;

public enum State {
  Retrieving,
  Stopped,
  Preparing,
  Playing,
  Paused,
}
