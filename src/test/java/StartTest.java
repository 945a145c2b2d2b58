/*
 * Checks the first level just after it loads, and the movement that keys and frames then drive,
 * through the map and game fields this test inherits. The first test counts the unit lists and
 * reads unit fields, checks that the overlay grid stores the acting hero's index at its cell, and
 * checks which cells the reach grid marks with 1. The second test holds a direction until the hero
 * stops, then moves it single steps, one of which crosses a ledge.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest extends BattleFixture
{
	@Test
	public void levelOneLoadsItsUnitsAndShowsTheActingHerosReach()
	{
		assertEquals(4, map.heroes.size());
		assertEquals(4, map.enemies.size());
		assertEquals(2, map.items.size());
		BattleUnit hero = role(0), bandit = role(4), box = role(7), wolf = role(9);
		assertSame(hero, game.hero);
		assertTrue(map.heroes.contains(hero) && hero.cameraFollows);
		assertEquals(3, hero.col);
		assertEquals(16, hero.row);
		// The overlay grid is read row-major: the cell at column 3, row 16 sits at index 16 *
		// mapWidth + 3.
		assertEquals(hero.index, map.overlayTiles[16 * map.mapWidth + 3]);
		assertEquals(1, bandit.itemType);
		assertEquals(28, bandit.hp);
		assertEquals(30, bandit.expReward);
		assertEquals(1, box.renderType);
		assertEquals(2, box.itemType);
		assertTrue(wolf.hidden && map.enemies.contains(wolf));
		assertTrue(role(3).momentary);
		// the reach: its own cell and a step away, not a hole, nor another hero's cell
		assertEquals(1, map.reach[3][16]);
		assertEquals(1, map.reach[3][15]);
		assertEquals(0, map.reach[5][16]);
		assertEquals(0, map.reach[2][17]);
		frames(1);
		// After one frame the shadow flags refer to the same array as reach, and needsFlagDraw is
		// false.
		assertTrue(map.needsFlagDraw == false && map.shadowFlags == map.reach);
	}

	@Test
	public void aHeldKeyWalksTheHeroUntilSomethingBlocksIt()
	{
		BattleUnit hero = game.hero;
		int offsetX = map.offsetX;
		press(Canvas.RIGHT);
		frames(30);
		// (3,16) -> (3,15) -> (4,14); the stone at (4,13) stops it
		assertEquals(4, hero.col);
		assertEquals(14, hero.row);
		// The cell the hero left holds -128 once it is empty.
		assertEquals(-128, map.overlayTiles[16 * map.mapWidth + 3]);
		assertEquals(hero.index, map.overlayTiles[14 * map.mapWidth + 4]);
		assertEquals(0, hero.mod);
		// The view scrolled 32 pixels over the walk, so offsetX ends at its starting value minus
		// 32.
		assertEquals(offsetX - 32, map.offsetX);
		// Releasing the key ends the held walk, so each step call after it moves the hero by one
		// input.
		game.keyReleased(0);
		// the ledge at (3,14) jumps it up the column to (3,12)
		step(Canvas.LEFT);
		assertEquals(3, hero.col);
		assertEquals(15, hero.row);
		step(Canvas.UP);
		assertEquals(3, hero.col);
		assertEquals(12, hero.row);
	}
}
