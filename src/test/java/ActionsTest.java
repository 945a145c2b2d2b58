/*
 * Drives the first level through key presses and frames, checking aiming, normal strikes, both
 * skills with their level and energy checks, boxes, pickups, fallen enemies and level-ups against
 * exact hp, exp and messages.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ActionsTest extends BattleFixture
{
	@Test
	public void strikeMarksTheNeighboursAndHitsThePickedOne()
	{
		BattleUnit bandit = role(4), wolf = role(5);
		moveTo(wolf, 2, 15);
		moveTo(bandit, 3, 15);
		press(Canvas.FIRE);
		assertEquals(GameCanvas.AIM, game.state);
		assertEquals(2, game.attackers.size());
		assertEquals(1, bandit.paintMod);
		// DOWN moves pick from 0 to 1, the bandit's cell.
		press(Canvas.DOWN);
		assertEquals(3, game.cursorX);
		assertEquals(15, game.cursorY);
		press(Canvas.FIRE);
		frames(40);
		// One normal strike takes 15 from the bandit's 28; the wolf is untouched.
		assertEquals(28 - 15, bandit.hp);
		assertEquals(30, wolf.hp);
		// The strike ends the first hero's turn, so role 1 is now current.
		assertSame(role(1), game.hero);
		// 铁牛 has nobody next to it: a message, and it keeps its turn
		press(Canvas.FIRE);
		assertEquals(GameCanvas.WALK, game.state);
		assertEquals("身边没有可攻击的目标", game.message);
		// * backs out of aiming
		moveTo(wolf, 4, 16);
		press(Canvas.FIRE);
		key(Canvas.KEY_STAR);
		assertEquals(GameCanvas.WALK, game.state);
		assertSame(role(1), game.hero);
		// with the battle animations skipped the hit still lands
		GameCanvas.battleSkip = true;
		try
		{
			press(Canvas.FIRE);
			press(Canvas.FIRE);
			frames(40);
		}
		finally
		{
			GameCanvas.battleSkip = false;
		}
		// With animations skipped, the strike still takes 10 from the wolf's 30.
		assertEquals(30 - 10, wolf.hp);
	}

	@Test
	public void skillsAreRefusedWithoutTheLevelOrTheEnergy()
	{
		BattleUnit hero = game.hero;
		key(Canvas.KEY_NUM1);
		assertEquals("阿武还没有学会特技A", game.message);
		hero.setLevel((byte)4);
		hero.energy = 19;
		key(Canvas.KEY_NUM1);
		// 19 energy is one short of the skill's 20, so nothing happens.
		assertEquals("法力不足，落日拳需要20", game.message);
		hero.energy = 9;
		key(Canvas.KEY_NUM3);
		assertEquals("法力不足，激励需要10", game.message);
		assertEquals(GameCanvas.WALK, game.state);
		// Refused skills keep the state at WALK and spend no energy.
		assertEquals(9, hero.energy);
	}

	@Test
	public void skillALandsWhenItsAnimationEnds()
	{
		BattleUnit hero = game.hero, bandit = role(4), wolf = role(5);
		hero.setLevel((byte)4);
		moveTo(wolf, 2, 15);
		moveTo(bandit, 3, 15);
		wolf.hp = 100;
		bandit.hp = 100;
		key(Canvas.KEY_NUM1);
		press(Canvas.FIRE);
		assertEquals(0, hero.energy);
		frames(10);
		// After 10 frames the animation is still running, so no damage has landed yet.
		assertEquals(100, wolf.hp);
		frames(60);
		assertEquals(100 - 2 * 22, wolf.hp);
		// Only the picked wolf is hit; the bandit is not added because the acting hero does not
		// hit every marked enemy.
		assertEquals(100, bandit.hp);
		assertFalse(wolf.isFrozen);
		// 铁牛's 破天锤 hits every enemy around it
		hero = game.hero;
		hero.setLevel((byte)5);
		moveTo(bandit, 4, 16);
		moveTo(wolf, 4, 18);
		key(Canvas.KEY_NUM1);
		press(Canvas.FIRE);
		frames(70);
		assertEquals(100 - 2 * 20, bandit.hp);
		// The wolf already had 100 - 44 = 56 from the first skill.
		assertEquals(56 - 2 * 20, wolf.hp);
		// 青霜's 旋风斩 also freezes its target
		hero = game.hero;
		hero.setLevel((byte)3);
		moveTo(bandit, 2, 16);
		key(Canvas.KEY_NUM1);
		press(Canvas.FIRE);
		frames(70);
		// The bandit had 100 - 40 = 60 from the hammer.
		assertEquals(60 - 2 * 18, bandit.hp);
		assertTrue(bandit.isFrozen);
	}

	@Test
	public void skillBBuffsOrHealsTheHeroNextToTheActingOne()
	{
		BattleUnit wu = role(0), qing = role(2), bandit = role(4);
		key(Canvas.KEY_NUM3);
		assertSame(qing, game.attackers.elementAt(0));
		press(Canvas.FIRE);
		assertTrue(qing.statusMarkB);
		// Mode 8 is the buff effect; the 10-frame effectTimer returns it to 0 within the 20
		// frames.
		assertEquals(8, qing.mod);
		assertEquals(0, wu.energy);
		frames(20);
		assertEquals(0, qing.mod);
		// 铁牛's 疗伤 gives back a third of the full hp
		moveTo(qing, 4, 18);
		qing.hp = 20;
		key(Canvas.KEY_NUM3);
		press(Canvas.FIRE);
		frames(20);
		// A third of qing's full 60 hp is 20.
		assertEquals(20 + 60 / 3, qing.hp);
		// 激励 doubled 青霜's strike
		moveTo(bandit, 3, 19);
		press(Canvas.FIRE);
		press(Canvas.FIRE);
		frames(40);
		// The doubled strike takes 24 from 28.
		assertEquals(28 - 2 * 12, bandit.hp);
	}

	@Test
	public void aStruckBoxOpensIntoItsItemOrVanishesWhenEmpty()
	{
		BattleUnit full = role(7), empty = role(8);
		moveTo(empty, 2, 15);
		press(Canvas.FIRE);
		press(Canvas.FIRE);
		frames(40);
		assertTrue(empty.hidden);
		assertFalse(map.items.contains(empty));
		// An empty box vanishes and its cell returns to -128.
		assertEquals(-128, map.overlayTiles[15 * map.mapWidth + 2]);
		moveTo(full, 4, 16);
		press(Canvas.FIRE);
		press(Canvas.FIRE);
		frames(40);
		assertEquals(9, full.mod);
		assertEquals(full.index, map.overlayTiles[16 * map.mapWidth + 4]);
		// A full box turns into a collectible (mode 9) that keeps its cell but no longer blocks
		// it.
		assertFalse(map.isBlocked(4, 16, true, false));
	}

	@Test
	public void walkingIntoACollectibleTakesIt()
	{
		BattleUnit hero = game.hero, box = role(7);
		moveTo(box, 2, 14);
		// Mode 9 makes the box a collectible, so the hero can walk onto it.
		box.mod = 9;
		step(Canvas.UP);
		assertEquals(2, hero.col);
		assertEquals(15, hero.row);
		assertEquals(10, hero.mod);
		// Taking the item gives 30 exp and empties its cell.
		assertEquals(30, hero.exp);
		assertEquals(-128, map.overlayTiles[14 * map.mapWidth + 2]);
		assertEquals("阿武拾得物品", game.message);
	}

	@Test
	public void aFelledEnemyGivesItsExpThenLeavesWithOrWithoutItsItem()
	{
		BattleUnit wu = game.hero, bandit = role(4), wolf = role(5);
		moveTo(bandit, 3, 15);
		bandit.hp = 10;
		press(Canvas.FIRE);
		press(Canvas.FIRE);
		frames(25);
		// The felled bandit is still falling (mode 3), yet its 30 exp is already given.
		assertEquals(3, bandit.mod);
		assertEquals(30, wu.exp);
		frames(30);
		assertEquals(9, bandit.mod);
		assertFalse(map.enemies.contains(bandit));
		// The bandit leaves an item (mode 9) on its cell.
		assertEquals(bandit.index, map.overlayTiles[15 * map.mapWidth + 3]);
		BattleUnit tie = game.hero;
		moveTo(wolf, 4, 16);
		wolf.hp = 4;
		press(Canvas.FIRE);
		press(Canvas.FIRE);
		frames(60);
		assertFalse(map.enemies.contains(wolf));
		assertTrue(wolf.hidden);
		assertEquals(-128, map.overlayTiles[16 * map.mapWidth + 4]);
		assertEquals(40, tie.exp);
		// 40 exp is the mark for leaving level 1.
		assertEquals(2, tie.level);
	}

	@Test
	public void expAtTheMarkLevelsUpAndTeachesTheSkillOfThatLevel()
	{
		BattleUnit wu = game.hero;
		wu.exp = 39;
		frames(1);
		// The mark at level 1 is 20 × 2 = 40, so 39 does nothing.
		assertEquals(1, wu.level);
		wu.exp = 40;
		frames(1);
		assertEquals(2, wu.level);
		assertEquals(11, wu.mod);
		// After the level-up, hp is 55.
		assertEquals(55, wu.hp);
		assertEquals("阿武升到3级！", game.message);
		frames(20);
		assertEquals(0, wu.mod);
		wu.exp = 60;
		// The mark at level 2 is 60.
		frames(1);
		assertEquals("阿武学会特技-落日拳！", game.message);
		assertTrue(wu.canSkillA);
		key(Canvas.KEY_NUM0);
		// Ending two turns makes the next hero in the list current.
		key(Canvas.KEY_NUM0);
		BattleUnit qing = game.hero;
		qing.setLevel((byte)4);
		// setLevel(4) leaves level 3, whose mark is 20 × 4 = 80.
		qing.exp = 80;
		frames(1);
		assertEquals("青霜学会特技-保护！", game.message);
	}
}
