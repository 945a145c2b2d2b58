/*
 * Checks TileMap rules on the first level's map: stepFrom at the edges and across a ledge,
 * isBlocked for terrain, units and collectibles, turnDirection on even and odd rows, loading the
 * second level and a level without objects, and readBytes on a stream that returns one byte per
 * read.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class MapRulesTest extends BattleFixture
{
	@Test
	public void stepFromStopsAtTheEdgesAndJumpsAlongALedge()
	{
		assertNull(map.stepFrom(0, 0, (byte)0, true));
		assertNull(map.stepFrom(4, 0, (byte)3, true));
		assertNull(map.stepFrom(7, 21, (byte)1, true));
		assertNull(map.stepFrom(0, 20, (byte)2, true));
		// A plain step has third byte 0. From odd row 20, direction 0 reaches column 0, row 19.
		assertArrayEquals(new byte[] { 0, 19, 0 }, map.stepFrom(1, 20, (byte)0, true));
		// (3,14) is a ledge: up from (3,15) lands two rows up, down from (3,13) two rows down
		assertArrayEquals(new byte[] { 3, 12, 1 }, map.stepFrom(3, 15, (byte)0, true));
		assertArrayEquals(new byte[] { 3, 16, 1 }, map.stepFrom(3, 13, (byte)2, true));
	}

	@Test
	public void isBlockedByMaskHoleStoneAndUnitsButNotByACollectible()
	{
		assertTrue(map.isBlocked(1, 10, false, false));
		assertTrue(map.isBlocked(1, 9, false, false));
		assertFalse(map.isBlocked(2, 10, false, false));
		assertTrue(map.isBlocked(5, 16, false, false));
		assertTrue(map.isBlocked(4, 13, false, false));
		assertFalse(map.isBlocked(2, 17, false, false));
		// The cell holds role 2, so it blocks only when units are counted, and stops blocking once
		// that unit is a collectible (mode 9).
		assertTrue(map.isBlocked(2, 17, true, false));
		role(2).mod = 9;
		assertFalse(map.isBlocked(2, 17, true, false));
	}

	@Test
	public void turnDirectionOnBothKindsOfRow()
	{
		// From even row 16 the upper-left neighbour is column 2; from odd row 15 (1394) it is
		// column 3, matching the half-cell shift of odd rows.
		assertEquals(0, TileMap.turnDirection((byte)3, (byte)16, (byte)2, (byte)15));
		assertEquals(3, TileMap.turnDirection((byte)3, (byte)16, (byte)3, (byte)15));
		assertEquals(1, TileMap.turnDirection((byte)3, (byte)16, (byte)3, (byte)17));
		assertEquals(2, TileMap.turnDirection((byte)3, (byte)16, (byte)2, (byte)17));
		assertEquals(0, TileMap.turnDirection((byte)3, (byte)15, (byte)3, (byte)14));
		assertEquals(3, TileMap.turnDirection((byte)3, (byte)15, (byte)4, (byte)14));
	}

	@Test
	public void loadLevelReadsTheSecondLevelPastTheFirst()
	{
		map.loadLevel(GameCanvas.LEVELS, 1);
		assertEquals(6, map.mapWidth);
		assertEquals(14, map.mapHeight);
		// Cells are stored row by row, width 6, so (2, 5) is at 5 * 6 + 2.
		assertEquals(1, map.tileIndices[5 * 6 + 2]);
		assertEquals(-1, map.tileIndices[8 * 6 + 2]);
		assertEquals(0, map.objects[4 * 6 + 4]);
		assertTrue(map.blocked[3 * 6 + 4]);
		assertEquals(6, map.eventGrid.length);
	}

	@Test
	public void aLevelWithNoObjectsHasEmptyCellsAndBlocksItsHoles()
	{
		// noobjects.bin: one 2 x 2 level, tiles 0, -1, 0, 0, no objects and no role sheets
		map.loadLevel("/res/noobjects.bin", 0);
		// With no objects, every object cell is -128 and a -1 tile is blocked.
		assertEquals(-128, map.objects[0]);
		assertTrue(map.blocked[1]);
		assertFalse(map.blocked[2]);
	}

	@Test
	public void readBytesWaitsForAStreamThatDeliversOneByteAtATime() throws Exception
	{
		ByteArrayInputStream slow = new ByteArrayInputStream(new byte[] { 1, 2, 3 })
		{
			public synchronized int read(byte[] b, int off, int len)
			{
				// Returns at most one byte per call, so readBytes must loop until all 3 have
				// arrived.
				return super.read(b, off, Math.min(len, 1));
			}
		};
		assertArrayEquals(new byte[] { 1, 2, 3 }, TileMap.readBytes(new DataInputStream(slow), 3));
	}
}
