/*
 * Declares callbacks for a player to report playback start and integer state changes.
 */
package dratelor.account.opengles;

public interface ISimplePlayer {
	public void onPlayStart();
	public void onReceiveState(int video_play_state);
}
