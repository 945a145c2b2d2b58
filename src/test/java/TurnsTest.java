/*
 * Drives the battle turn by turn with key presses and frame counts, then checks state, positions
 * and hit points. Each KEY_NUM0 ends the acting hero's turn and passes control to the next hero.
 * Once every hero has waited, the game is in the ENEMY state: hidden units appear, enemies move,
 * and after the frames run out it is back in WALK with the first hero acting. Other tests cover
 * pathToHero against movePoints and blocking cells, a frozen enemy and the halving status mark, a
 * fallen hero and the LOST restart, and WON moving on to the next level until OVER, after which a
 * fresh GameCanvas reads back the saved values.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TurnsTest extends BattleFixture
{
	/**
	 * Takes the count of heroes at the call and presses KEY_NUM0 that many times, one for each
	 * hero's turn; with four heroes that is four presses.
	 */
	private void allHeroesWait()
	{
		for(int i = map.heroes.size(); i > 0; i--)
		{
			key(Canvas.KEY_NUM0);
		}
	}

	@Test
	public void afterTheHeroesTheHiddenAppearAndEnemiesCloseIn()
	{
		BattleUnit bandit = role(6), wolf = role(9);
		key(Canvas.KEY_NUM0);
		assertSame(role(1), game.hero);
		assertEquals(1, map.reach[4][17]);
		assertEquals(0, map.reach[3][16]);
		key(Canvas.KEY_NUM0);
		key(Canvas.KEY_NUM0);
		key(Canvas.KEY_NUM0);
		assertEquals(GameCanvas.ENEMY, game.state);
		assertTrue(wolf.appearing);
		frames(300);
		assertFalse(wolf.hidden);
		assertEquals(GameCanvas.WALK, game.state);
		assertSame(role(0), game.hero);
		assertEquals(14, bandit.row);
	}

	@Test
	public void thePathStopsAtMovePointsAndGoesRoundWhatBlocks()
	{
		BattleUnit wolf = role(5);
		moveTo(wolf, 4, 10);
		wolf.movePoints = 3;
		// With 3 move points the path ends after three cells, short of the five the full route
		// needs.
		assertEquals(3, game.pathToHero(wolf).size());
		// past the stone at (4,12), (4,13) and the ledge to a cell beside 阿武, each a step from the one before
		wolf.movePoints = 9;
		Vector path = game.pathToHero(wolf);
		assertEquals(5, path.size());
		byte[] from = { 4, 10 };
		for(int i = 0; i < path.size(); i++)
		{
			byte[] cell = (byte[])path.elementAt(i);
			assertFalse(map.isBlocked(cell[0], cell[1], true, false));
			boolean step = false;
			for(byte d = 0; d < 4; d++)
			{
				byte[] next = map.stepFrom(from[0], from[1], d, true);
				// A cell counts as a step only if some direction from the previous cell reaches it
				// and the third byte stepFrom returns is zero.
				step |= next != null && next[0] == cell[0] && next[1] == cell[1] && next[2] == 0;
			}
			assertTrue(step);
			// The next cell is compared with this one, so the loop checks the whole path link by
			// link.
			from = cell;
		}
		// (2,15) is beside 阿武 at (3,16)
		assertArrayEquals(new byte[] { 2, 15 }, from);
	}

	@Test
	public void aFrozenEnemySkipsOnceAndAShieldedHeroTakesHalf()
	{
		BattleUnit wu = role(0), qing = role(2), bandit = role(4), frozen = role(5);
		moveTo(role(9), 7, 0);
		moveTo(bandit, 3, 15);
		frozen.isFrozen = true;
		key(Canvas.KEY_NUM0);
		key(Canvas.KEY_NUM0);
		// The level is set before KEY_NUM3, and the following DOWN and FIRE presses lead to wu's
		// mark being set.
		qing.setLevel((byte)5);
		key(Canvas.KEY_NUM3);
		press(Canvas.DOWN);
		press(Canvas.FIRE);
		frames(20);
		assertTrue(wu.statusMarkA);
		key(Canvas.KEY_NUM0);
		frames(300);
		// Integer arithmetic gives 50 - 4 = 46: the expected 8 damage is halved while the mark is
		// set.
		assertEquals(50 - 8 / 2, wu.hp);
		assertFalse(wu.statusMarkA);
		assertEquals(4, frozen.col);
		assertEquals(7, frozen.row);
		// The frozen enemy stays at (4,7) for the enemy turn, and its flag is cleared afterwards.
		assertFalse(frozen.isFrozen);
	}

	@Test
	public void aHeroAtNoHpFallsAndWithNoHeroLeftTheLevelStartsAgain()
	{
		BattleUnit wu = role(0);
		moveTo(role(4), 3, 15);
		// With the bandit moved beside it at (3,15) and only 5 hp, wu falls during the enemy turn.
		wu.hp = 5;
		allHeroesWait();
		frames(300);
		assertFalse(map.heroes.contains(wu));
		assertEquals("阿武：想不到，我竟然被打败了。", game.message);
		for(int i = 0; i < map.heroes.size(); i++)
		{
			((BattleUnit)map.heroes.elementAt(i)).hp = 0;
		}
		// A single frame with no hero above 0 hp is enough to reach LOST.
		frames(1);
		assertEquals(GameCanvas.LOST, game.state);
		frames(40);
		assertEquals(GameCanvas.WALK, game.state);
		assertEquals(4, map.heroes.size());
		// After the restart the bandit is back at its loaded cell, (3,8).
		assertEquals(3, role(4).col);
		assertEquals(8, role(4).row);
	}

	@Test
	public void victorySavesTheHeroesAndLoadsTheNextLevelUntilTheLast() throws Exception
	{
		BattleUnit wu = role(0);
		allHeroesWait();
		frames(300);
		for(int i = 0; i < map.enemies.size(); i++)
		{
			((BattleUnit)map.enemies.elementAt(i)).hp = 0;
		}
		frames(40);
		wu.setLevel((byte)3);
		wu.exp = 45;
		key(Canvas.KEY_NUM0);
		assertEquals(GameCanvas.WON, game.state);
		assertEquals(4, wu.mod);
		frames(40);
		// The second level is loaded: levelIndex 1, with a map 6 cells wide.
		assertEquals(1, game.levelIndex);
		assertEquals(6, map.mapWidth);
		assertEquals(2, role(0).level);
		assertEquals(45, role(0).exp);
		// the last level won
		role(4).hp = 0;
		frames(40);
		key(Canvas.KEY_NUM0);
		frames(40);
		assertEquals(GameCanvas.OVER, game.state);
		assertEquals("恭喜，全部关卡胜利！", game.message);
		// a new game reads the saves
		byte level = role(0).level;
		int exp = role(0).exp;
		// The static registry is emptied, so getRole returns roles from the new game rather than
		// the objects of the finished one.
		TileMap.roleRegistry.clear();
		game = new GameCanvas();
		assertEquals(level, game.map.getRole((byte)0).level);
		assertEquals(exp, game.map.getRole((byte)0).exp);
	}
}
