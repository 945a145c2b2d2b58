import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** MicroEmulator's default device with no window and the MIDlet not started, and a fresh battle screen on level 1 with no saved progress. */
public abstract class BattleFixture
{
	private static boolean started;

	protected GameCanvas game;

	protected TileMap map;

	private final Graphics screen = Image.createImage(176, 220).getGraphics();

	static
	{
		EmulatorContext context = new EmulatorContext()
		{
			private final DisplayComponent component = new NoUiDisplayComponent();
			private final InputMethod input = new J2SEInputMethod();
			private final DeviceDisplay display = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return component; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return display; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		new Common(context).initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory" })),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		// images are looked up beside the current MIDlet's class
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		new Main();
	}

	@Before
	public void startGame() throws Exception
	{
		String[] stores = RecordStore.listRecordStores();
		for(int i = 0; stores != null && i < stores.length; i++)
		{
			RecordStore.deleteRecordStore(stores[i]);
		}
		TileMap.roleRegistry.clear();
		game = new GameCanvas();
		map = game.map;
	}

	/** Draws n frames, as the loop does. */
	protected void frames(int n)
	{
		for(int i = 0; i < n; i++)
		{
			game.paint(screen);
		}
	}

	protected void press(int action)
	{
		game.keyPressed(game.getKeyCode(action));
	}

	/** Holds a direction until the walk starts, then lets go: the hero stops at the next cell. */
	protected void step(int action)
	{
		press(action);
		frames(3);
		game.keyReleased(0);
		frames(6);
	}

	protected void key(int keyCode)
	{
		game.keyPressed(keyCode);
		game.keyReleased(keyCode);
	}

	/** Puts a unit on another cell, as the level's role file would. */
	protected void moveTo(BattleUnit unit, int col, int row)
	{
		unit.setTile((byte)-128);
		unit.col = col;
		unit.row = row;
		unit.alignPoints(true);
	}

	/** The unit at index i of the level's role file. */
	protected BattleUnit role(int i)
	{
		return map.getRole((byte)i);
	}
}
