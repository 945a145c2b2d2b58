/*
 * Loads and draws a staggered diamond tile map for a scene of heroes, enemies and items, and
 * answers movement questions about it. The constructor reads role metadata. loadTileset must run
 * before loadLevel, because level loading uses the tileset's object sizes, shifts and masks to
 * build the blocked grid. loadRoles then fills the static roleRegistry and the three unit lists.
 * In the shared layout, odd rows sit half a cell to the right and rows are cellHeight/2 apart;
 * render, centerOn, neighborCell, stepFrom and turnDirection all rely on it. Each render call
 * draws terrain, then objects, markers and units, and then advances scrolling or animation through
 * tick.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{

    public byte[][] rowsPrimary;
    /**
     * Indexed [col][row] and allocated zeroed by loadLevel together with rowsPrimary and
     * eventGrid.
     */
    public byte[][] reach;
    /**
     * Indexed [col][row]; supplied by setShadowFlags and drawn on the next render, which then
     * clears needsFlagDraw.
     */
    public byte[][] shadowFlags;

    /**
     * Reads /res/role.bin: a short role count, then for each role a render type byte, an
     * experience reward byte, a type byte, a camera-follow boolean, and UTF name and image file
     * strings. The sheet image arrays are only sized here; loadLevel fills them. A read failure is
     * logged and swallowed, leaving arrays null or partly filled.
     */
    public TileMap(GameCanvas gameCanvas) throws Exception
    {
	game = gameCanvas;
	heroes = new Vector(5);
	enemies = new Vector(5);
	items = new Vector(5);
	roleByKind = new Hashtable();
	try
	{
	    DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/res/role.bin"));
	    int count = in.readShort();
	    roleSheets = new Image[count];
	    roleSheetsAlt = new Image[count];
	    roleNames = new String[count];
	    roleImageNames = new String[count];
	    roleCameraFollows = new boolean[count];
	    roleExpRewards = new byte[count];
	    roleTypes = new byte[count];
	    roleRenderTypes = new byte[count];
	    for(int i = 0; i < count; i++)
	    {
		roleRenderTypes[i] = in.readByte();
		roleExpRewards[i] = in.readByte();
		roleTypes[i] = in.readByte();
		roleCameraFollows[i] = in.readBoolean();
		roleNames[i] = in.readUTF();
		roleImageNames[i] = in.readUTF();
	    }

	    in.close();
	}
	catch(Exception e)
	{
	    Main.logError(e);
	    e.printStackTrace();
	}
    }

	/**
	 * Snapshots units of kind 2, 4 or 6 from the shared registry, keyed by the kind as a string,
	 * so loadRoles can carry level and experience into new units of the same kind. When several
	 * units share a kind, the one enumerated last wins, and Hashtable gives no order.
	 */
	private void rebuildRoleIndex()
	{
		roleByKind.clear();
		Enumeration enumeration = roleRegistry.keys();
		while(enumeration.hasMoreElements())
		{
			Object key = enumeration.nextElement();
			BattleUnit unit = (BattleUnit)roleRegistry.get(key);
			if(unit.kind == 2 || unit.kind == 6 || unit.kind == 4)
			{
				roleByKind.put(unit.kind + "", unit);
			}
		}
	}

    /**
     * -128 marks a cell with no unit. overlayTiles must already be allocated by loadLevel.
     */
    public final void reset()
    {
	for(int i = 0; i < overlayTiles.length; i++)
	{
	    overlayTiles[i] = -128;
	}

	heroes.removeAllElements();
	enemies.removeAllElements();
	items.removeAllElements();
    }

    /**
     * Drops loaded sheets and per-level map data and releases each registered unit's animation. A
     * tileset and level must be loaded again before drawing or movement queries work.
     */
    public final void release()
    {
	for(int i = 0; i < roleSheets.length - 1; i++)
	{
	    roleSheets[i] = null;
	    roleSheetsAlt[i] = null;
	}

	objects = null;
	blocked = null;
	reach = null;
	tileIndices = null;
	passable = null;
	tileToSprite = null;
	sprites = null;
	tileImages = null;
	eventGrid = null;
	shiftBack = null;
	shiftForward = null;
	imageOffsetX = null;
	imageOffsetY = null;
	tileMasks = null;
	objectWidth = null;
	objectHeight = null;
	objectLift = null;
	Enumeration enumeration = roleRegistry.keys();
	while(enumeration.hasMoreElements())
	{
	    Object key = enumeration.nextElement();
	    BattleUnit unit = (BattleUnit)roleRegistry.get(key);
	    if(unit.sprite != null)
	    {
		unit.sprite.release();
	    }
	}
    }

    /**
     * Draws one frame in two passes over a window of cells found from the scroll offset. The first
     * pass paints terrain seven columns wide. The second widens the window by two columns on the
     * left and one row above and below. It then paints objects, flag markers, cursor, selector and
     * units cell by cell from top to bottom, so lower rows overdraw upper ones. An error abandons
     * the rest of the frame, but the viewport is still reset and tick still runs.
     */
    public final void render(Graphics graphics, DirectGraphics directGraphics)
    {
	graphics.setColor(0);
	graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	try
	{
	    boolean shifted = false;
	    // Rows are half a cell apart, so a view 160 pixels high with cellHeight 16 needs 160/8 + 2
	    // = 22 rows.
	    int rowCount = viewHeight / (cellHeight / 2) + 2;
	    // Only a negative offset moves cells off the left or top. For example, offsetX -100 with
	    // cellWidth 32 gives startCol 3 and startX 96 - 100 = -4.
	    int startCol = offsetX >= 0 ? 0 : Math.abs(offsetX) / cellWidth;
	    int startRow = offsetY >= 0 ? 0 : Math.abs(offsetY) / (cellHeight / 2);
	    boolean evenRow = startRow % 2 == 0;
	    int startX = startCol * cellWidth + offsetX;
	    int startY = startRow * (cellHeight / 2) + offsetY;
	    // If the first row starts lower than half a cell above the top, one more row above is
	    // needed to cover the top edge.
	    if(startY > -(cellHeight / 2))
	    {
		startRow--;
		rowCount++;
		startY = startRow * (cellHeight / 2) + offsetY;
	    }
	    // Odd rows are drawn half a cell right, so they would leave a gap at the left edge.
	    // Stepping back a column closes it: continuing the example, startX -4 > -16 moves startCol
	    // to 2 and startX to -36, and odd rows then begin at -20.
	    if(evenRow && startX > -(cellWidth / 2))
	    {
		startCol--;
		startX = startCol * cellWidth + offsetX;
		shifted = true;
	    }
	    else
	    if(!evenRow && startX + cellWidth / 2 > 0)
	    {
		// With an odd first row, the gap appears once startX + cellWidth/2 lies right of zero, and
		// the same one-column step back applies.
		startCol--;
		startX = startCol * cellWidth + offsetX;
		shifted = true;
	    }
	    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	    int y = startY;
	    if(!hidden)
	    {
		for(int row = startRow; row < startRow + rowCount; row++)
		{
		    int x = row % 2 == 0 ? startX : startX + cellWidth / 2;
		    for(int col = startCol; col < startCol + 7; col++)
		    {
			// Skipped cells still advance x so later columns stay aligned.
			if(row < 0 || col < 0 || row >= mapHeight || col >= mapWidth || x >= GameCanvas.screenWidth || x <= -cellWidth)
			{
			    x += cellWidth;
			    continue;
			}
			// The column added for odd rows is not needed on even rows, whose first cell would lie
			// wholly off screen.
			if(shifted && row % 2 == 0 && col == startCol)
			{
			    x += cellWidth;
			    continue;
			}
			if(edgeSkip)
			{
			    // edgeSkip leaves out the two rows at each end of the window. It lasts one frame
			    // and is cleared after drawing.
			    if(row <= startRow + 1 || row >= startRow + (rowCount - 2))
			    {
				x += cellWidth;
				continue;
			    }
			}
			try
			{
			    byte tile = tileIndices[row * mapWidth + col];
			    // Negative tile values mean the cell has no terrain.
			    if(tile >= 0)
			    {
				drawTopTile(graphics, x, y, tile);
			    }
			}
			catch(Exception e)
			{
			    e.printStackTrace();
			}
			x += cellWidth;
		    }
		    y += cellHeight / 2;
		}
	    }
	    // second pass: objects, markers and roles, over a wider area
	    y = startY;
	    // startX moves a fixed 64 pixels, which matches two columns when cellWidth is 32, and y
	    // rises 8 pixels for the whole pass.
	    startCol -= 2;
	    rowCount += 2;
	    startRow--;
	    startX -= 64;
	    y -= 8;
	    for(int row = startRow; row < startRow + rowCount; row++)
	    {
		int x = row % 2 == 0 ? startX : startX + cellWidth / 2;
		for(int col = startCol; col < startCol + 9; col++)
		{
		    if(row < 0 || col < 0 || row >= mapHeight || col >= mapWidth)
		    {
			x += cellWidth;
			continue;
		    }
		    byte objectIndex = objects[row * mapWidth + col];
		    // Objects in the two extra left columns are drawn only if they are larger than one
		    // cell, so big objects anchored off screen still reach into view.
		    if(!hidden && objectIndex >= 0 && (col >= startCol + 2 || objectWidth[objectIndex] > 1 || objectHeight[objectIndex] > 1))
		    {
			drawTile(graphics, x, y, objectIndex);
		    }
		    // lift raises the marker, selector and unit on this cell so they sit on top of the
		    // object.
		    byte lift = objectIndex >= 0 ? objectLift[objectIndex] : 0;
		    // More than 32 pixels left of the screen, only objects are drawn.
		    if(x < -32)
		    {
			x += cellWidth;
			continue;
		    }
		    // shadowFlags is indexed [col][row], unlike the row-major map arrays.
		    if(needsFlagDraw && shadowFlags[col][row] != 0)
		    {
			graphics.drawImage(game.rectImage, x, objectIndex >= 0 ? y - objectLift[objectIndex] : y, 0);
		    }
		    if(needsCursorDraw && col == game.cursorX && row == game.cursorY)
		    {
			game.drawMapCell(graphics);
		    }
		    if(selector != null && selectionCol == col && selectionRow == row)
		    {
			selector.paint(graphics, selectionOffsetX, selectionOffsetY, lift);
		    }
		    // overlayTiles holds the registry index of the unit on the cell, or -128 for none.
		    byte roleIndex = overlayTiles[row * mapWidth + col];
		    if(roleIndex != -128)
		    {
			drawRole(graphics, roleIndex, lift);
		    }
		    x += cellWidth;
		}
		y += cellHeight / 2;
	    }
	    // These are one-frame requests; callers must set them again before each render that needs
	    // them.
	    needsFlagDraw = false;
	    needsCursorDraw = false;
	    edgeSkip = false;
	    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}
	catch(Exception e)
	{
	    e.printStackTrace();
	}
	// The next frame uses the full screen unless a caller narrows the view between frames.
	setViewport(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	tick();
    }

    /**
     * The unit is found by the string form of its index and paints at its own position, given only
     * the cell's lift.
     */
    private void drawRole(Graphics graphics, byte roleIndex, byte lift)
    {
	BattleUnit unit = (BattleUnit)roleRegistry.get(roleIndex + "");
	if(unit != null)
	{
	    unit.paint(graphics, 0, 0, lift);
	}
    }

    /**
     * The per-object offsets shift the image's top-left from the cell position, so tall or wide
     * images can extend above and left of the cell.
     */
    private void drawTile(Graphics graphics, int x, int y, int index)
    {
	graphics.drawImage(tileImages[index], x - imageOffsetX[index], y - imageOffsetY[index], 0);
    }

    /**
     * Skips tiles whose index or sprite index lies outside the sprites cut from the tileset sheet.
     */
    private void drawTopTile(Graphics graphics, int x, int y, int tile)
    {
	if(tile >= spriteCount)
	{
	    return;
	}
	byte spriteIndex = tileToSprite[tile];
	if(spriteIndex >= spriteCount)
	{
	    return;
	}
	try
	{
	    graphics.drawImage(sprites[spriteIndex], x, y, 0);
	}
	catch(Exception e)
	{
	    System.out.println(spriteIndex);
	    e.printStackTrace();
	}
    }

    /**
     * Computes a cell's pixel centre and sets the offsets so that it lands mid-view horizontally
     * and mid-screen vertically. With cellWidth 32, cellHeight 16, col 3 and row 5, px is 96 + 16
     * + 16 = 128 and py is 40 + 8 = 48. Both branches end with the offsets equal to the targets,
     * and the scrolling flag is left unchanged.
     */
    public final void centerOn(byte col, byte row, boolean immediate)
    {
	int px = col * cellWidth + cellWidth / 2;
	if(row % 2 != 0)
	{
	    px += cellWidth / 2;
	}
	if(immediate)
	{
	    offsetX = -px + viewWidth / 2;
	}
	int py = row * (cellHeight / 2) + cellHeight / 2;
	if(immediate)
	{
	    offsetY = -py + GameCanvas.screenHeight / 2;
	}
	targetX = -px + viewWidth / 2;
	targetY = -py + GameCanvas.screenHeight / 2;
	offsetX = targetX;
	offsetY = targetY;
    }

    /**
     * Returns 0 when the directions match, 2 when opposite() pairs them, and 1 otherwise, for
     * example for 0 and 2.
     */
    public static byte relation(byte direction, byte other)
    {
	if(direction == other)
	{
	    return 0;
	}
	return direction == opposite(other) ? (byte)2 : (byte)1;
    }

    /**
     * Returns 0 for indices past the end of the map, missing tiles, or tiles at or beyond
     * spriteCount. row * mapWidth + col must not be negative, because only the upper end is
     * checked.
     */
    private byte tileKindAt(int col, int row)
    {
	int index = row * mapWidth + col;
	if(index >= tileIndices.length)
	{
	    return 0;
	}
	byte tile = tileIndices[index];
	return tile >= spriteCount || tile < 0 ? (byte)0 : tileKind[tile];
    }

    /**
     * Gives the diagonal neighbour without bounds checks: 0 up-left, 1 down-right, 2 down-left, 3
     * up-right. From even row 4, col 2, direction 1 gives col 2, row 5; from odd row 5, col 2, it
     * gives col 3, row 6. An unknown direction yields col 0, row 0.
     */
    private static byte[] neighborCell(int col, int row, byte direction)
    {
	byte cell[] = new byte[2];
	boolean evenRow = row % 2 == 0;
	switch(direction)
	{
	case 0:
	    cell[0] = (byte)(evenRow ? col - 1 : col);
	    cell[1] = (byte)(row - 1);
	    break;

	case 1:
	    cell[0] = (byte)(evenRow ? col : col + 1);
	    cell[1] = (byte)(row + 1);
	    break;

	case 2:
	    cell[0] = (byte)(evenRow ? col - 1 : col);
	    cell[1] = (byte)(row + 1);
	    break;

	case 3:
	    cell[0] = (byte)(evenRow ? col : col + 1);
	    cell[1] = (byte)(row - 1);
	    break;
	}
	return cell;
    }

    /**
     * Works like neighborCell but returns null when the step leaves the map, and the third byte
     * holds the number of column jumps, 0 for a plain step. If the target's terrain kind is 1,
     * searchColumn continues the move further along the same column or returns null.
     */
    public final byte[] stepFrom(int col, int row, byte direction, boolean singleStep)
    {
	byte cell[] = new byte[3];
	cell[2] = 0;
	boolean evenRow = row % 2 == 0;
	switch(direction)
	{
	case 0:
	    if(evenRow)
	    {
		if(col - 1 < 0 || row - 1 < 0)
		{
		    return null;
		}
	    } else
	    if(row - 1 < 0)
	    {
		return null;
	    }
	    cell[0] = (byte)(evenRow ? col - 1 : col);
	    cell[1] = (byte)(row - 1);
	    break;

	case 1:
	    if(!evenRow)
	    {
		if(col + 1 >= mapWidth || row + 1 >= mapHeight)
		{
		    return null;
		}
	    } else
	    if(row + 1 >= mapHeight)
	    {
		return null;
	    }
	    cell[0] = (byte)(evenRow ? col : col + 1);
	    cell[1] = (byte)(row + 1);
	    break;

	case 2:
	    if(evenRow)
	    {
		if(col - 1 < 0 || row + 1 >= mapHeight)
		{
		    return null;
		}
	    } else
	    if(row + 1 >= mapHeight)
	    {
		return null;
	    }
	    cell[0] = (byte)(evenRow ? col - 1 : col);
	    cell[1] = (byte)(row + 1);
	    break;

	case 3:
	    if(!evenRow)
	    {
		if(col + 1 >= mapWidth || row - 1 < 0)
		{
		    return null;
		}
	    } else
	    if(row - 1 < 0)
	    {
		return null;
	    }
	    cell[0] = (byte)(evenRow ? col : col + 1);
	    cell[1] = (byte)(row - 1);
	    break;
	}
	if(tileKindAt(cell[0], cell[1]) == 1)
	{
	    return searchColumn(cell[0], cell[1], direction, singleStep);
	} else
	{
	    return cell;
	}
    }

    /**
     * Pairs 0 with 1 and 2 with 3, matching the up-left/down-right and down-left/up-right axes of
     * neighborCell; any other value maps to 0.
     */
    public static byte opposite(byte direction)
    {
	switch(direction)
	{
	case 0:
	    return 1;

	case 1:
	    return 0;

	case 2:
	    return 3;

	case 3:
	    return 2;

	default:
	    return 0;
	}
    }

    /**
     * Picks the facing from one cell towards another: a lower target gives 1 or 2, and any other
     * target, including one on the same row, gives 3 or 0. For an even target row, a larger column
     * picks the right-hand direction; for an odd target row, an equal column does. From col 2, row
     * 3 to col 3, row 4 gives 1, and so does col 2, row 4 to col 2, row 5. A far odd row above
     * also accepts a larger column as right-hand.
     */
    public static byte turnDirection(byte fromCol, byte fromRow, byte toCol, byte toRow)
    {
	if(toRow > fromRow)
	{
	    if(toRow - fromRow <= 1)
	    {
		if(toRow % 2 == 0)
		{
		    if(toCol > fromCol)
		    {
			return 1;
		    } else
		    {
			return 2;
		    }
		}
		if(toCol == fromCol)
		{
		    return 1;
		} else
		{
		    return 2;
		}
	    }
	    if(toRow % 2 == 0)
	    {
		if(toCol > fromCol)
		{
		    return 1;
		} else
		{
		    return 2;
		}
	    }
	    if(toCol == fromCol)
	    {
		return 1;
	    } else
	    {
		return 2;
	    }
	}
	if(fromRow - toRow <= 1)
	{
	    if(toRow % 2 == 0)
	    {
		if(toCol > fromCol)
		{
		    return 3;
		} else
		{
		    return 0;
		}
	    }
	    if(toCol == fromCol)
	    {
		return 3;
	    } else
	    {
		return 0;
	    }
	}
	if(toRow % 2 == 0)
	{
	    if(toCol > fromCol)
	    {
		return 3;
	    } else
	    {
		return 0;
	    }
	}
	if(toCol >= fromCol)
	{
	    return 3;
	} else
	{
	    return 0;
	}
    }

    /**
     * Without tileOnly, the precomputed blocked grid decides first; with it, that grid is skipped.
     * A cell with neither a valid terrain tile nor an object is blocked. Otherwise it is open,
     * unless checkRoles is set and a unit whose mod is not 9 stands there. col and row must lie
     * inside the map, because no bounds check is made.
     */
    public final boolean isBlocked(int col, int row, boolean checkRoles, boolean tileOnly)
    {
	int index = row * mapWidth + col;
	if(tileOnly)
	{
	    if(tileIndices[index] < 0 && tileIndices[index] >= spriteCount && objects[index] == -128)
	    {
		return true;
	    }
	} else
	if(blocked[index])
	{
	    return true;
	}
	if(tileIndices[index] >= 0 && tileIndices[index] < spriteCount || objects[index] != -128)
	{
	    if(checkRoles)
	    {
		byte roleIndex = overlayTiles[index];
		if(roleIndex != -128)
		{
		    BattleUnit unit = (BattleUnit)roleRegistry.get(roleIndex + "");
		    if(unit.mod != 9)
		    {
			return true;
		    }
		}
	    }
	    return false;
	} else
	{
	    return true;
	}
    }

    /**
     * Jumps two rows at a time in the same column, which keeps the same horizontal position: down
     * for directions 1 and 2, up for 0 and 3. It stops at a kind-0 tile that isBlocked's tile
     * check accepts and returns col, row and the jump count. It returns null on reaching the last
     * row or row 0, or after one jump when singleStep is set. Going down from row 4, the first try
     * is row 6 with count 1.
     */
    private byte[] searchColumn(int col, int row, byte direction, boolean singleStep)
    {
	int currentRow = row;
	byte steps = 0;
	switch(direction)
	{
	case 1:
	case 2:
	    do
	    {
		currentRow += 2;
		steps++;
		if(currentRow >= mapHeight - 1)
		{
		    return null;
		}
		if(tileKindAt(col, currentRow) == 0 && !isBlocked(col, currentRow, false, true))
		{
		    return new byte[] {
			(byte)col, (byte)currentRow, steps
		    };
		}
	    } while(!singleStep);
	    break;

	case 0:
	case 3:
	    do
	    {
		currentRow -= 2;
		steps++;
		if(currentRow <= 0)
		{
		    return null;
		}
		if(tileKindAt(col, currentRow) == 0 && !isBlocked(col, currentRow, false, true))
		{
		    return new byte[] {
			(byte)col, (byte)currentRow, steps
		    };
		}
	    } while(!singleStep);
	    break;
	}
	return null;
    }

    /**
     * Returns null when no unit is registered under that index.
     */
    public final BattleUnit getRole(byte index)
    {
	return (BattleUnit)roleRegistry.get(index + "");
    }

    /**
     * readFully throws EOFException if the stream ends early, so a truncated resource aborts the
     * calling load.
     */
    public static final byte[] readBytes(DataInputStream in, int length) throws Exception
    {
	byte data[] = new byte[length];
	in.readFully(data, 0, length);
	return data;
    }

    /**
     * Reads one object: an int length and that many encoded image bytes, then back and forward
     * shift counts, image x and y offsets, width and height in cells, and lift. A width*height
     * mask follows, in which entries of 1 mark blocking cells.
     */
    private void loadTile(DataInputStream in, int index)
	throws Exception
    {
	byte data[] = readBytes(in, in.readInt());
	tileImages[index] = Image.createImage(data, 0, data.length);
	shiftBack[index] = in.readByte();
	shiftForward[index] = in.readByte();
	imageOffsetX[index] = in.readByte();
	imageOffsetY[index] = in.readByte();
	objectWidth[index] = in.readByte();
	objectHeight[index] = in.readByte();
	objectLift[index] = in.readByte();
	tileMasks[index] = readBytes(in, objectWidth[index] * objectHeight[index]);
    }

    /**
     * Reads a level count and then levels in sequence, skipping ahead to the chosen one and
     * building its grids. Each level holds width and height bytes, row-major tile indices, and an
     * int object count with id, column and row arrays. A short count of role sheet indices comes
     * last. On an error, or a level number past the count, the grids stay as they were, but
     * mapWidth and mapHeight may already hold another level's size.
     */
    public final void loadLevel(String path, int level)
    {
	// Sheets from an earlier level are dropped, so only the ones this level lists get loaded.
	for(int i = 0; i < roleSheets.length; i++)
	{
	    roleSheets[i] = null;
	    roleSheetsAlt[i] = null;
	}

	try
	{
	    DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
	    int levelCount = in.readByte();
	    for(int current = 0; current < levelCount; current++)
	    {
		mapWidth = in.readByte();
		mapHeight = in.readByte();
		if(current == level)
		{
		    overlayTiles = new byte[mapWidth * mapHeight];
		    // eventGrid, reach and rowsPrimary are [col][row], while tileIndices, objects, blocked
		    // and overlayTiles are row-major with index row * mapWidth + col.
		    eventGrid = new byte[mapWidth][];
		    for(int i = 0; i < mapWidth; i++)
		    {
			eventGrid[i] = new byte[mapHeight];
		    }

		    reach = new byte[mapWidth][];
		    rowsPrimary = new byte[mapWidth][];
		    for(int i = 0; i < mapWidth; i++)
		    {
			reach[i] = new byte[mapHeight];
			rowsPrimary[i] = new byte[mapHeight];
		    }

		    tileIndices = readBytes(in, mapWidth * mapHeight);
		    objects = new byte[mapWidth * mapHeight];
		    // -128 marks a cell with no object anchored on it.
		    for(int i = 0; i < objects.length; i++)
		    {
			objects[i] = -128;
		    }

		    int objectCount = in.readInt();
		    blocked = new boolean[mapWidth * mapHeight];
		    if(objectCount > 0)
		    {
			byte ids[] = readBytes(in, objectCount);
			byte cols[] = readBytes(in, objectCount);
			byte rows[] = readBytes(in, objectCount);
			for(int n = 0; n < objectCount; n++)
			{
			    objects[rows[n] * mapWidth + cols[n]] = ids[n];
			    byte row = rows[n];
			    byte col = cols[n];
			    // The footprint origin is found from the anchor cell by shiftForward steps
			    // down-right and then shiftBack steps down-left.
			    for(int step = 0; step < shiftForward[ids[n]]; step++)
			    {
				byte cell[] = neighborCell(col, row, (byte)1);
				if(cell != null)
				{
				    col = cell[0];
				    row = cell[1];
				}
			    }

			    for(int step = 0; step < shiftBack[ids[n]]; step++)
			    {
				byte cell[] = neighborCell(col, row, (byte)2);
				col = cell[0];
				row = cell[1];
			    }

			    byte width = objectWidth[ids[n]];
			    byte height = objectHeight[ids[n]];
			    int originCol = col;
			    // mark the cells covered by the object's mask as blocked
			    for(int dy = 0; dy < height; dy++)
			    {
				int baseRow = row - dy;
				int maskRow = baseRow;
				int maskCol = originCol;
				for(int dx = 0; dx < width; dx++)
				{
				    if(tileMasks[ids[n]][dy * width + dx] == 1 && maskCol >= 0 && maskCol < mapWidth && maskRow >= 0 && maskRow < mapHeight)
				    {
					blocked[maskRow * mapWidth + maskCol] = true;
				    }
				    // Each mask entry moves to the up-right neighbour, so the column grows only
				    // when leaving an odd row. Mask cells outside the map are ignored.
				    if(maskRow % 2 != 0)
				    {
					maskCol++;
				    }
				    maskRow--;
				}

				// Each mask row starts at the up-left neighbour of the previous origin, so the
				// column drops only when leaving an even row. Together, the mask covers a
				// parallelogram along the diamond axes.
				if(baseRow % 2 == 0)
				{
				    originCol--;
				}
			    }

			}

		    }
		    // Cells with no terrain and no object become blocked. For other unblocked cells with a
		    // terrain tile, the tileset flag is copied in, so a flag of 1 blocks the cell. Cells
		    // already blocked by a mask stay blocked.
		    for(int i = 0; i < mapWidth * mapHeight; i++)
		    {
			byte tile = tileIndices[i];
			if(tile < 0 && !blocked[i] && objects[i] == -128)
			{
			    blocked[i] = true;
			} else
			if(tile >= 0 && tile < passable.length && !blocked[i])
			{
			    blocked[i] = passable[tile];
			}
		    }

		    int sheetCount = in.readShort();
		    for(int i = 0; i < sheetCount; i++)
		    {
			byte roleIndex = in.readByte();
			if(roleSheets[roleIndex] == null)
			{
			    try
			    {
				// goods.png gets no main sheet, though its alternate image is still attempted
				// below.
				if(!roleImageNames[roleIndex].equals("goods.png"))
				{
				    roleSheets[roleIndex] = Image.createImage("/res/" + roleImageNames[roleIndex]);
				}
			    }
			    catch(Exception e)
			    {
				e.printStackTrace();
			    }
			}
			if(roleSheetsAlt[roleIndex] == null)
			{
			    try
			    {
				// The alternate name inserts t before .png, so hero.png becomes /res/herot.png. A
				// missing file leaves the slot null.
				String altName = roleImageNames[roleIndex].substring(0, roleImageNames[roleIndex].indexOf(".png")) + "t.png";
				roleSheetsAlt[roleIndex] = Image.createImage("/res/" + altName);
			    }
			    catch(Exception e)
			    {
				e.printStackTrace();
			    }
			}
		    }

		    break;
		}
		// Skipping another level means passing its tile bytes, three bytes per object, and its
		// sheet index list.
		in.skipBytes(mapWidth * mapHeight);
		int extra = in.readInt();
		if(extra > 0)
		{
		    in.skipBytes(extra * 3);
		}
		extra = in.readShort();
		in.skipBytes(extra);
	    }

	    in.close();
	}
	catch(Exception e)
	{
	    e.printStackTrace();
	}
    }

    /**
     * Reads an int-length encoded sheet image, cell width and height, and the sheet's column and
     * row counts, then per-tile and per-object tables. An error is printed and leaves whatever was
     * already assigned.
     */
    public final void loadTileset(GameCanvas gameCanvas, String path)
	throws Exception
    {
	game = gameCanvas;
	try
	{
	    DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
	    int count = in.readInt();
	    byte data[] = readBytes(in, count);
	    Image image = Image.createImage(data, 0, data.length);
	    cellWidth = in.readByte();
	    cellHeight = in.readByte();
	    sheetCols = in.readByte();
	    sheetRows = in.readByte();
	    sprites = new Image[sheetCols * sheetRows];
	    // Stored as a byte, so the sheet must hold at most 127 cells for the range checks against
	    // spriteCount to work.
	    spriteCount = (byte)(sheetCols * sheetRows);
	    for(int row = 0; row < sheetRows; row++)
	    {
		for(int col = 0; col < sheetCols; col++)
		{
		    // Sprites are cut row by row, so a sprite's index is row * sheetCols + col.
		    sprites[row * sheetCols + col] = Image.createImage(image, col * cellWidth, row * cellHeight, cellWidth, cellHeight, 0);
		}

	    }

	    // For each terrain tile: a sprite index, a kind (1 makes stepFrom jump through
	    // searchColumn) and a blocking flag. One further byte block is then read past.
	    count = in.readByte();
	    passable = new boolean[count];
	    tileToSprite = readBytes(in, count);
	    tileKind = readBytes(in, count);
	    for(int i = 0; i < count; i++)
	    {
		byte value = in.readByte();
		passable[i] = value == 1;
	    }

	    readBytes(in, count);
	    count = in.readByte();
	    tileImages = new Image[count];
	    shiftBack = new byte[count];
	    shiftForward = new byte[count];
	    imageOffsetX = new byte[count];
	    imageOffsetY = new byte[count];
	    tileMasks = new byte[count][];
	    objectWidth = new byte[count];
	    objectHeight = new byte[count];
	    objectLift = new byte[count];
	    for(int i = 0; i < count; i++)
	    {
		loadTile(in, i);
	    }

	    // Two trailing bytes are read past before closing.
	    in.readByte();
	    in.readByte();
	    in.close();
	}
	catch(Exception e)
	{
	    e.printStackTrace();
	}
    }

    /**
     * Reads an int unit count, then twelve parallel byte arrays in this order: role id, column,
     * row, direction, tier, visibility, item type, level, max hp, energy, attack and experience.
     * Each unit is registered in roleRegistry under its position j as a string. By tier, it goes
     * into heroes (0), enemies (1) or items (2). loadLevel must have run first to supply
     * overlayTiles and the role sheets.
     */
    public final void loadRoles(DataInputStream in, boolean withProgress, boolean reducedMoves)
	throws Exception
    {
	// The index is built from the previous units before they are replaced, so units of kinds 2, 4
	// and 6 keep their progress across loads.
	rebuildRoleIndex();
	reset();
	int count = in.readInt();
	if(count > 0)
	{
	    byte roleIds[] = readBytes(in, count);
	    byte cols[] = readBytes(in, count);
	    byte rows[] = readBytes(in, count);
	    byte directions[] = readBytes(in, count);
	    byte tiers[] = readBytes(in, count);
            byte visibility[] = readBytes(in, count);
	    byte itemTypes[] = readBytes(in, count);
	    byte levels[] = readBytes(in, count);
	    byte maxHps[] = readBytes(in, count);
	    byte energies[] = readBytes(in, count);
	    byte attacks[] = readBytes(in, count);
	    byte exps[] = readBytes(in, count);
            for(int j = 0; j < count; j++)
	    {
		byte roleId = roleIds[j];
                String imageName = roleImageNames[roleId];
		// The animation data shares the image name up to its first dot, so hero.png gives
		// /res/hero.dat. Tier 2 units get no animation.
		String dataPath = "/res/" + imageName.substring(0, imageName.indexOf(".") + 1) + "dat";
		BattleUnit unit = new BattleUnit(this, (byte)j, roleId);
		unit.tier = tiers[j];
                if(unit.tier != 2)
                {
                    unit.sprite = new FrameAnimation(dataPath, roleSheets[roleId]);
                }
                unit.col = cols[j];
                unit.row = rows[j];
                unit.alignPoints(true);
                unit.setDirection(directions[j]);
		unit.hidden = visibility[j] == 0;
		unit.itemType = itemTypes[j];
		unit.renderType = roleRenderTypes[roleId];
		unit.cameraFollows = roleCameraFollows[roleId];
		unit.expReward = roleExpRewards[roleId];
		switch(tiers[j])
		{
		case 0:
		    // Kind 5 takes all its stats from the file and skips the carry-over, progress and
		    // camera handling below.
		    if(unit.kind == 5)
		    {
			unit.momentary = true;
			unit.attack = attacks[j];
			unit.hp = maxHps[j];
			unit.energy = energies[j];
			unit.exp = exps[j];
			unit.level = levels[j];
			unit.maxHp = unit.hp;
			heroes.addElement(unit);
			break;
		    }
		    BattleUnit previous = (BattleUnit)roleByKind.get(unit.kind + "");
		    // A carried-over unit goes one level above its predecessor and keeps its experience; a
		    // previous level of 3 gives setLevel(4).
		    if(previous != null)
		    {
			unit.level = previous.level;
			unit.setLevel((byte)(unit.level + 1), false);
			unit.exp = previous.exp;
		    }
		    else
		    {
			unit.setLevel(levels[j], false);
		    }
		    if(withProgress)
		    {
			unit.load();
		    }
		    unit.cameraFollows = true;
		    heroes.addElement(unit);
		    break;

		case 1:
		    enemies.addElement(unit);
		    unit.movePoints = (byte)(reducedMoves ? 5 : 7);
		    unit.attack = attacks[j];
		    unit.hp = maxHps[j];
		    unit.maxHp = unit.hp;
		    // Enemy levels are one below the file value, floored at 0: 3 becomes 2, and 1 or 0
		    // becomes 0.
		    unit.level = levels[j] - 1 <= 0 ? (byte)0 : (byte)(levels[j] - 1);
		    break;

		case 2:
		    items.addElement(unit);
		    break;
		}
		roleRegistry.put(j + "", unit);
	    }

	    // The snapshot is emptied after use; the next load rebuilds it.
	    roleByKind.clear();
	}
    }

    /**
     * Always uses the reduced enemy move count of 5.
     */
    public final void loadRoleFile(String path, boolean withProgress)
	throws Exception
    {
	DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
	loadRoles(in, withProgress, true);
	in.close();
    }

    /**
     * While scrolling, moves the offsets one clamped step toward the targets and does nothing else
     * that frame; the flag clears once both axes arrive. For example, offsetX -100 with target -90
     * and step 4 goes to -96, then -92, then -90. Otherwise every registered unit updates and the
     * shared counters cycle: animPhase 0 to 1, chargeAnimFrame 0 to 5, goodsFrame 0 to 3 and
     * frameTick 0 to 3.
     */
    private void tick()
    {
	if(scrolling)
	{
	    boolean doneX = false;
	    boolean doneY = false;
	    if(scrollDx >= 0)
	    {
		if(offsetX + scrollDx >= targetX)
		{
		    offsetX = targetX;
		    doneX = true;
		} else
		{
		    offsetX += scrollDx;
		}
	    } else
	    if(offsetX + scrollDx <= targetX)
	    {
		offsetX = targetX;
		doneX = true;
	    } else
	    {
		offsetX += scrollDx;
	    }
	    if(scrollDy >= 0)
	    {
		if(offsetY + scrollDy >= targetY)
		{
		    offsetY = targetY;
		    doneY = true;
		} else
		{
		    offsetY += scrollDy;
		}
	    } else
	    if(offsetY + scrollDy <= targetY)
	    {
		offsetY = targetY;
		doneY = true;
	    } else
	    {
		offsetY += scrollDy;
	    }
	    if(doneX && doneY)
	    {
		scrolling = false;
	    }
	    return;
	}
	Enumeration enumeration = roleRegistry.keys();
	while(enumeration.hasMoreElements())
	{
	    Object key = enumeration.nextElement();
	    BattleUnit unit = (BattleUnit)roleRegistry.get(key);
	    unit.update();
	}
	if(animPhase >= 1)
	{
	    animPhase = 0;
	} else
	{
	    animPhase++;
	}
	if(BattleUnit.chargeAnimFrame >= 5)
	{
	    BattleUnit.chargeAnimFrame = 0;
	} else
	{
	    BattleUnit.chargeAnimFrame++;
	}
	if(BattleUnit.goodsFrame >= 3)
	{
	    BattleUnit.goodsFrame = 0;
	} else
	{
	    BattleUnit.goodsFrame++;
	}
	if(frameTick >= 3)
	{
	    frameTick = 0;
	    return;
	}
	frameTick++;
    }

    /**
     * x and y are not stored. viewWidth and viewHeight size the render window and give centerOn
     * its horizontal centre.
     */
    public final void setViewport(int x, int y, int width, int height)
    {
	viewWidth = width;
	viewHeight = height;
    }

    /**
     * Arms marker drawing for one render, keeping the given array by reference.
     */
    public final void setShadowFlags(byte flags[][])
    {
	needsFlagDraw = true;
	shadowFlags = flags;
    }

    public byte eventGrid[][];
    public byte mapWidth;
    public byte mapHeight;
    public int viewWidth;
    public int viewHeight;
    /**
     * Pixel position of the map origin on screen; negative values show cells further right or
     * lower.
     */
    public int offsetX;
    public int offsetY;
    private byte scrollDx;
    private byte scrollDy;
    /**
     * Where scrolling in tick moves the offsets; centerOn sets them.
     */
    private int targetX;
    private int targetY;
    public boolean scrolling;
    /**
     * Static, so every TileMap shares this counter, as it does animPhase.
     */
    public static byte frameTick;
    public byte cellWidth;
    public byte cellHeight;
    private byte sheetCols;
    private byte sheetRows;
    private Image sprites[];
    public byte spriteCount;
    public byte tileIndices[];
    private boolean passable[];
    private byte tileToSprite[];
    private byte tileKind[];
    public byte roleTypes[];
    public byte roleExpRewards[];
    public byte roleRenderTypes[];
    public boolean roleCameraFollows[];
    public static String roleNames[];
    public String roleImageNames[];
    /**
     * Shared by all instances and keyed by the string form of each unit's load position; loadRoles
     * overwrites keys 0 to count-1.
     */
    public static Hashtable roleRegistry = new Hashtable();
    private Hashtable roleByKind;
    public Image roleSheets[];
    public Image roleSheetsAlt[];
    /**
     * Object id anchored on each cell, row-major, or -128 when there is none.
     */
    public byte objects[];
    public byte overlayTiles[];
    private byte shiftBack[];
    private byte shiftForward[];
    private byte imageOffsetX[];
    private byte imageOffsetY[];
    private byte objectWidth[];
    private byte objectHeight[];
    public Image tileImages[];
    /**
     * Row-major; filled by loadLevel from object masks and terrain flags, and read by isBlocked
     * unless tileOnly is set.
     */
    public boolean blocked[];
    private byte tileMasks[][];
    /**
     * Suppresses terrain and object drawing, while markers and units still draw.
     */
    public boolean hidden;
    public boolean edgeSkip;
    public static byte animPhase;
    public Vector heroes;
    public Vector enemies;
    public Vector items;
    GameCanvas game;
    public boolean needsFlagDraw;
    public boolean needsCursorDraw;
    public BattleUnit selector;
    public byte selectionOffsetX;
    public byte selectionOffsetY;
    public byte selectionCol;
    public byte selectionRow;
    /**
     * Pixels by which an object raises whatever is drawn on its anchor cell.
     */
    public byte objectLift[];
}
