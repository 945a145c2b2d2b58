/*
 * Plays WAV sound effects, creating and realizing one MMAPI player per id the first time it is
 * used and reusing it afterwards. Errors only print a stack trace.
 */
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 音效：/res/s<id>.wav 上的 MMAPI 播放器，每个编号一个。
 */
public final class Sound
{

	private Hashtable players = new Hashtable();

	public final void play(int id, int loops)
	{
		try
		{
			Player player = (Player)players.get(id + "");
			if(player == null)
			{
				player = Manager.createPlayer(getClass().getResourceAsStream("/res/s" + id + ".wav"), "audio/x-wav");
				player.realize();
				players.put(id + "", player);
			}
			// Stopping and rewinding make a replay restart from the beginning.
			player.stop();
			player.setMediaTime(0);
			player.setLoopCount(loops);
			player.start();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void play(byte id)
	{
		play(id, 1);
	}
}
