/*
 * Holds the media player for the current music track; it stays null until a load succeeds.
 */
package game;

import javax.microedition.media.Player;

public class MusicTrack 
{
	Player player;
	public MusicTrack()
	{
		player=null;
	}
	
}
