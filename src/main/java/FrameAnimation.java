/*
 * Draws frames from a sprite sheet laid out as a grid of equal cells, using a frame size, frame
 * count and foot point read from a five-byte .dat resource. The foot point is placed on the
 * coordinates given to each draw call. draw paints the current frame and then advances it,
 * wrapping to 0 after the last one. The other draw methods paint without advancing. The public
 * flip field inverts mirroring for every call.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 帧动画：图集按格排列，从左到右、从上到下为第 0, 1, 2 ... 帧。
 * .dat: byte 帧宽, byte 帧高, byte 帧数, byte 脚点 x, byte 脚点 y（帧内坐标，绘制时对准给出的点）
 */
public final class FrameAnimation
{

	// 1 正常，-1 左右反转（离场姿势）
	public int flip = 1;

	private Image sheet;

	private byte width, height, count, footX, footY;

	private int frame;

	public FrameAnimation(String datPath, Image image)
	{
		sheet = image;
		try
		{
			// The five bytes are read in the .dat field order. If reading fails, the error is
			// logged and the fields stay 0.
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(datPath));
			width = in.readByte();
			height = in.readByte();
			count = in.readByte();
			footX = in.readByte();
			footY = in.readByte();
			in.close();
		}
		catch(Exception e)
		{
			Main.logError(e);
		}
	}

	public final void release()
	{
		sheet = null;
	}

	public final void setFrame(int index)
	{
		frame = index;
	}

	// 画当前帧并前进一帧；播完最后一帧时回到第 0 帧并返回 true
	public final boolean draw(Graphics g, int x, int y)
	{
		paint(g, frame, x, y, false);
		// Example: with count 4, frames 0, 1 and 2 return false after drawing; frame 3 resets to 0
		// and returns true.
		if(++frame < count)
		{
			return false;
		}
		frame = 0;
		return true;
	}

	public final void drawMirrored(Graphics g, int x, int y)
	{
		paint(g, frame, x, y, true);
	}

	// 上下浮动：phase 0..3
	public final void drawAt(Graphics g, int x, int y, int phase)
	{
		paint(g, frame, x, y - phase, false);
	}

	// 从第 cell 格（从 1 数起）起横向画 cells 格
	public final void drawCells(Graphics g, int x, int y, int cells, int cell)
	{
		for(int i = 0; i < cells; i++)
		{
			// cell counts from 1, hence the -1. Each further cell is drawn one frame width to the
			// right.
			paint(g, cell - 1 + i, x + i * width, y, false);
		}
	}

	private void paint(Graphics g, int index, int x, int y, boolean mirrored)
	{
		// flip < 0 inverts whatever the caller asked for, so drawMirrored on a flipped animation
		// draws unmirrored.
		if(flip < 0)
		{
			mirrored = !mirrored;
		}
		// Cells are numbered row by row. Example: with a 96-pixel sheet and width 32, cols is 3,
		// so index 4 is cut from column 1, row 1, at (32, height).
		int cols = sheet.getWidth() / width;
		// When mirrored, the frame's left edge moves so the flipped foot still lands on x.
		// Example: with width 32 and footX 10 at x = 100, the left edge is 90 normally and 78
		// mirrored, and 78 + (32 - 10) = 100.
		g.drawRegion(sheet, index % cols * width, index / cols * height, width, height,
				mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, mirrored ? x + footX - width : x - footX, y - footY, 0);
	}
}
