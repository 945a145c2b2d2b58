/*
 * Builds the battle screen on the first startApp only and starts its repaint thread; later calls
 * just show it again. If building it fails, the error is logged and the MIDlet ends.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏入口：创建一次战斗画面，显示它并启动它的循环。
 */
public final class Main extends MIDlet
{

	private GameCanvas canvas;

	protected void startApp()
	{
		if(canvas == null)
		{
			try
			{
				canvas = new GameCanvas();
			}
			catch(Exception e)
			{
				logError(e);
				notifyDestroyed();
				return;
			}
			new Thread(canvas).start();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	public static void logError(Exception e)
	{
		System.out.println("error: " + e);
	}
}
