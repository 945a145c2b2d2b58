/*
 * Runs one battle as a state machine. WALK moves the current hero, AIM picks among marked targets,
 * ACT waits for the hero's action to play out, ENEMY moves enemies one at a time, WON and LOST
 * count down before loading the next or the same level, and OVER ends play. A separate thread
 * repaints about every 100 ms. Each paint renders the map, calls update to advance the turn, then
 * draws the status bar and message. Key presses become hero input, skills and aiming. A
 * breadth-first search over map.stepFrom gives both a hero's reach and each enemy's path toward
 * the heroes.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 战斗画面：持有地图，每帧绘制并推进回合，把按键变成单位的动作。
 */
public final class GameCanvas extends Canvas implements Runnable
{

	/**
	 * Filled in the constructor from the full-screen canvas size, before any layout uses them.
	 */
	public static int screenWidth, screenHeight;

	public static Image shadowImage;

	public static FrameAnimation effectSheet;

	public static boolean battleSkip;

	public Image rectImage, lockImage, iconImage;

	public FrameAnimation tipSheet, sleepSheet, goodsSheet, bombSheet, lupIcon;

	// 选择目标的光标所在格
	public byte cursorX, cursorY;

	// 被标记的目标
	public Vector attackers = new Vector(4);

	public boolean canAttack;

	public Sound sound = new Sound(), effects = new Sound();

	public TileMap map;

	public static final String TILESET = "/res/tiles.bin", LEVELS = "/res/levels.bin";

	public static final String[] ROLE_FILES = { "/res/roles0.bin", "/res/roles1.bin" };

	// 阶段
	public static final byte WALK = 0, AIM = 1, ACT = 2, ENEMY = 3, WON = 4, LOST = 5, OVER = 6;

	public byte state, levelIndex;

	// 选目标的用途：1 攻击，2 特技A，3 特技B
	public byte aimMode;

	// 行动中的英雄、敌人
	public BattleUnit hero, enemy;

	public String message;

	/**
	 * messageTimer counts frames the message stays shown. effectTimer counts frames until level-up
	 * and skill-B modes are cleared. timer counts the WON/LOST delay. pick indexes attackers.
	 * enemyIndex indexes map.enemies.
	 */
	private int messageTimer, effectTimer, timer, pick, enemyIndex;

	/**
	 * 0 = choose and start moving the current enemy, 1 = attack an adjacent hero, 2 = finish and
	 * pass to the next enemy.
	 */
	private byte enemyStep;

	// 本回合已行动的英雄
	private Vector acted = new Vector(4);

	// 特技动画结束时命中的单位
	private Vector skillTargets;

	// 隐藏的单位已现身
	private boolean revealed;

	/**
	 * Predecessor cell of each reached cell from the latest search call; each call replaces it.
	 */
	private byte[][][] from;

	private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

	public GameCanvas() throws Exception
	{
		// Full-screen mode is set first so getWidth/getHeight report the whole screen.
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		shadowImage = Image.createImage("/res/shadow.png");
		rectImage = Image.createImage("/res/rect.png");
		lockImage = Image.createImage("/res/lock.png");
		iconImage = Image.createImage("/res/box.png");
		effectSheet = sheet("effect");
		tipSheet = sheet("tip");
		sleepSheet = sheet("sleep");
		goodsSheet = sheet("goods");
		bombSheet = sheet("bomb");
		lupIcon = sheet("lup");
		map = new TileMap(this);
		map.setViewport(0, 0, screenWidth, screenHeight);
		// Level 0 is loaded with saved progress; later reloads from update pass false.
		startLevel(0, true);
	}

	private static FrameAnimation sheet(String name) throws Exception
	{
		return new FrameAnimation("/res/" + name + ".dat", Image.createImage("/res/" + name + ".png"));
	}

	public final void startLevel(int index, boolean withProgress) throws Exception
	{
		// The old level is released before loading, and ROLE_FILES fixes how many levels exist.
		map.release();
		map.loadTileset(this, TILESET);
		map.loadLevel(LEVELS, index);
		map.loadRoleFile(ROLE_FILES[index], withProgress);
		levelIndex = (byte)index;
		revealed = false;
		// revealed is reset so hidden enemies of the new level appear at its first enemy phase.
		startHeroPhase();
	}

	/**
	 * The loop never exits. serviceRepaints blocks until paint has run, so exactly one update
	 * happens per iteration.
	 */
	public void run()
	{
		while(true)
		{
			repaint();
			serviceRepaints();
			try
			{
				Thread.sleep(100);
			}
			catch(InterruptedException e)
			{
			}
		}
	}

	protected void paint(Graphics g)
	{
		if(state == WALK)
		{
			// Reach shading only matters while the hero is walking.
			map.setShadowFlags(map.reach);
		}
		map.needsCursorDraw = state == AIM;
		// update runs after rendering, so state changes show on the next frame.
		map.render(g, null);
		try
		{
			update();
		}
		catch(Exception e)
		{
			// Errors are logged so one bad frame does not stop the repaint thread.
			Main.logError(e);
		}
		g.setFont(font);
		if(hero != null)
		{
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, 14);
			// level is stored from 0, so the bar shows level + 1, matching the level-up message.
			drawText(g, TileMap.roleNames[hero.kind] + " Lv" + (hero.level + 1) + " 体" + hero.hp + "/" + hero.maxHp + " 法" + hero.energy + " 经" + hero.exp, 2, 1, 0xFFFFFF, false);
		}
		if(messageTimer > 0)
		{
			g.setColor(0);
			g.fillRect(0, screenHeight - 16, screenWidth, 16);
			drawText(g, message, 2, screenHeight - 15, 0xFFFF00, false);
		}
	}

	// 每帧推进回合
	private void update() throws Exception
	{
		if(messageTimer > 0)
		{
			messageTimer--;
		}
		// When the countdown hits 0, heroes in mode 8 (skill B effect) or 11 (level-up) are
		// returned to normal.
		if(effectTimer > 0 && --effectTimer == 0)
		{
			for(int i = 0; i < map.heroes.size(); i++)
			{
				BattleUnit unit = (BattleUnit)map.heroes.elementAt(i);
				if(unit.mod == 8 || unit.mod == 11)
				{
					unit.clearMode();
				}
			}
		}
		// Falls are handled every frame before the state switch, so a hero wipe-out can switch to
		// LOST in the same frame.
		checkFallen();
		switch(state)
		{
		case WALK:
			// Extra experience, for example from a pickup, is checked only while the hero stands
			// idle.
			if(hero.mod == 0)
			{
				levelUp(hero);
			}
			break;
		case ACT:
			// Skill damage is held back until the hero's animation ends.
			if(hero.isBusy)
			{
				break;
			}
			if(skillTargets != null)
			{
				for(int i = 0; i < skillTargets.size(); i++)
				{
					BattleUnit target = (BattleUnit)skillTargets.elementAt(i);
					// Each target takes the hero's pending damage once; skillTargets is then
					// cleared so it never repeats.
					target.damage((byte)hero.damagePending);
					// Frozen is set only when a kind 6 hero hits a tier 1 unit, and cleared
					// otherwise.
					target.isFrozen = hero.kind == 6 && target.tier == 1;
				}
				skillTargets = null;
			}
			// A level-up sets mode 11, which keeps settled() false, so the turn ends only after
			// that effect clears and no further level is due.
			if(settled() && !levelUp(hero))
			{
				endHeroTurn();
			}
			break;
		case ENEMY:
			enemyTurn();
			break;
		case WON:
		case LOST:
			// Both outcomes wait 30 frames with their message shown.
			if(--timer > 0)
			{
				break;
			}
			if(state == LOST)
			{
				// Losing replays the same level without saved progress; winning loads the next
				// role file if there is one.
				startLevel(levelIndex, false);
			}
			else
			if(levelIndex + 1 < ROLE_FILES.length)
			{
				startLevel(levelIndex + 1, false);
			}
			else
			{
				state = OVER;
				say("恭喜，全部关卡胜利！");
				// Keeps the final message on screen for good.
				messageTimer = Integer.MAX_VALUE;
			}
			break;
		}
	}

	// 血量归零的单位倒下；倒下的敌人演完后离场，击倒它的英雄得到经验
	private void checkFallen()
	{
		// The loop runs backwards because remove may take the unit out of map.enemies during the
		// loop.
		for(int i = map.enemies.size() - 1; i >= 0; i--)
		{
			BattleUnit unit = (BattleUnit)map.enemies.elementAt(i);
			if(unit.mod == 0 && unit.hp <= 0)
			{
				try
				{
					unit.fall();
				}
				catch(Exception e)
				{
					Main.logError(e);
				}
				// The experience goes to whichever hero is current when the enemy is found at 0
				// hp.
				hero.incExp(unit.expReward);
			}
			else
			if(unit.mod == 3 && unit.fallen)
			{
				// A unit that has finished falling (mode 3 and fallen) is removed.
				unit.remove(true);
			}
		}
		for(int i = map.heroes.size() - 1; i >= 0; i--)
		{
			BattleUnit unit = (BattleUnit)map.heroes.elementAt(i);
			if(unit.mod == 0 && unit.hp <= 0)
			{
				if(BattleUnit.fallWords[unit.kind] != null)
				{
					say(TileMap.roleNames[unit.kind] + "：" + BattleUnit.fallWords[unit.kind]);
				}
				unit.vanish();
				// A fallen hero is dropped from the list at once; an empty list means the level is
				// lost.
				map.heroes.removeElement(unit);
				if(map.heroes.size() == 0)
				{
					say("全军覆没，重新开始本关。");
					state = LOST;
					timer = 30;
				}
			}
		}
	}

	// 经验达到下一级所需时升级：所需经验为 20 × (等级序号 + 1)
	private boolean levelUp(BattleUnit unit)
	{
		// Example: at level 1 the mark is 40, so 39 exp does nothing and 40 levels up. momentary
		// units and level 9 or above never level.
		if(unit.momentary || unit.level >= 9 || unit.exp < 20 * (unit.level + 1))
		{
			return false;
		}
		// setLevel is passed the new level counted from 1: from level 1 it gets 3, and the unit
		// ends at level 2.
		unit.setLevel((byte)(unit.level + 2));
		unit.mod = 11;
		effectTimer = 15;
		// A newly learned skill's message replaces the plain level-up message.
		String learned = unit.updateSkillStatus();
		say(learned != null ? learned : TileMap.roleNames[unit.kind] + "升到" + (unit.level + 1) + "级！");
		return true;
	}

	// 没有单位在演动画
	private boolean settled()
	{
		Vector[] groups = { map.heroes, map.enemies, map.items };
		for(int g = 0; g < groups.length; g++)
		{
			for(int i = 0; i < groups[g].size(); i++)
			{
				BattleUnit unit = (BattleUnit)groups[g].elementAt(i);
				// Modes 1, 2, 3, 8, 10 and 11 count as still animating; any one of them in any
				// group holds the turn.
				if(unit.mod == 1 || unit.mod == 2 || unit.mod == 3 || unit.mod == 8 || unit.mod == 10 || unit.mod == 11)
				{
					return false;
				}
			}
		}
		return true;
	}

	private void startHeroPhase()
	{
		state = WALK;
		acted.removeAllElements();
		for(int i = 0; i < map.heroes.size(); i++)
		{
			BattleUnit unit = (BattleUnit)map.heroes.elementAt(i);
			// Marks from skills last until the next hero phase starts, so they cover the enemy
			// turn in between.
			unit.statusMarkA = false;
			unit.statusMarkB = false;
			unit.reset();
		}
		nextHero();
	}

	private void nextHero()
	{
		// Clears old target marks before choosing who acts.
		setUnitsAction((byte)0, true);
		for(int i = 0; i < map.heroes.size(); i++)
		{
			// Heroes act in list order; the first one not yet in acted becomes current.
			hero = (BattleUnit)map.heroes.elementAt(i);
			if(!acted.contains(hero))
			{
				state = WALK;
				// Heroes without an hpTable entry are searched with empty set, so their reach
				// excludes item cells.
				int[][] dist = search(hero, BattleUnit.hpTable[hero.kind] == null);
				for(int col = 0; col < map.mapWidth; col++)
				{
					for(int row = 0; row < map.mapHeight; row++)
					{
						// dist is steps + 1. Example: with movePoints 3, cells with dist 1 to 4
						// are reachable, i.e. up to 3 steps, including the hero's own cell.
						map.reach[col][row] = (byte)(dist[col][row] > 0 && dist[col][row] <= hero.movePoints + 1 ? 1 : 0);
					}
				}
				map.centerOn((byte)hero.col, (byte)hero.row, true);
				return;
			}
		}
		// Once every hero has acted, the turn passes to the enemies.
		startEnemyPhase();
	}

	public final void endHeroTurn()
	{
		// The hero is marked as acted before the win check, so nextHero skips it.
		acted.addElement(hero);
		if(map.enemies.size() == 0)
		{
			state = WON;
			timer = 30;
			say("胜利！");
			for(int i = 0; i < map.heroes.size(); i++)
			{
				BattleUnit unit = (BattleUnit)map.heroes.elementAt(i);
				unit.leaving();
				// On victory every hero leaves and is saved before the WON countdown.
				unit.save();
			}
			return;
		}
		nextHero();
	}

	private void startEnemyPhase()
	{
		state = ENEMY;
		enemyIndex = 0;
		enemyStep = 0;
		// Hidden enemies are placed on their own cells once per level, at the first enemy phase.
		if(!revealed)
		{
			for(int i = 0; i < map.enemies.size(); i++)
			{
				BattleUnit unit = (BattleUnit)map.enemies.elementAt(i);
				if(unit.hidden)
				{
					unit.placeAt((byte)unit.col, (byte)unit.row);
				}
			}
			revealed = true;
		}
	}

	// 敌人依次行动：走向最近的英雄，相邻就攻击；被冻结的跳过一次
	private void enemyTurn()
	{
		// Each enemy waits until all animations, including the previous enemy's attack, are over.
		if(!settled())
		{
			return;
		}
		if(enemyStep == 0)
		{
			if(enemyIndex >= map.enemies.size())
			{
				startHeroPhase();
				return;
			}
			enemy = (BattleUnit)map.enemies.elementAt(enemyIndex);
			// A frozen enemy loses exactly one turn: the flag is cleared and it is skipped.
			if(enemy.isFrozen)
			{
				enemy.isFrozen = false;
				enemyIndex++;
				return;
			}
			enemy.stopMoving(false);
			// enemyStep stays 0, so the same enemy is tried again next frame.
			if(enemy.appearing)
			{
				// 镜头到了它那里，现身的动画才会演完
				return;
			}
			Vector path = pathToHero(enemy);
			// An empty path means the enemy is already beside a hero or cannot reach one, so it
			// stays put.
			if(path.size() > 0)
			{
				enemy.setPath(path);
			}
			enemyStep = 1;
		}
		else
		if(enemyStep == 1)
		{
			byte[][] cells = neighbours(enemy);
			for(int i = 0; i < cells.length; i++)
			{
				BattleUnit target = heroAt(cells[i]);
				if(target != null)
				{
					enemy.setDirection(TileMap.turnDirection((byte)enemy.col, (byte)enemy.row, (byte)target.col, (byte)target.row));
					// Only the first adjacent hero in direction order 0 to 3 is attacked. A hero
					// with statusMarkA takes half the attack, rounded down.
					enemy.strike(false, target, target.statusMarkA ? enemy.attack / 2 : enemy.attack);
					break;
				}
			}
			enemyStep = 2;
		}
		else
		{
			enemy.cameraFollows = false;
			enemyIndex++;
			enemyStep = 0;
		}
	}

	// 从单位所在格按 stepFrom 广度搜索：返回每格的步数 + 1（0 为到不了）；empty 时连可拾取的物品格也不进
	private int[][] search(BattleUnit unit, boolean empty)
	{
		// Breadth-first search: queue only grows, and i walks it, so each cell is expanded once in
		// order of distance.
		int[][] dist = new int[map.mapWidth][map.mapHeight];
		from = new byte[map.mapWidth][map.mapHeight][];
		Vector queue = new Vector();
		queue.addElement(new byte[] { (byte)unit.col, (byte)unit.row });
		dist[unit.col][unit.row] = 1;
		for(int i = 0; i < queue.size(); i++)
		{
			byte[] cell = (byte[])queue.elementAt(i);
			for(byte d = 0; d < 4; d++)
			{
				byte[] next = map.stepFrom(cell[0], cell[1], d, true);
				if(next == null || dist[next[0]][next[1]] != 0 || map.isBlocked(next[0], next[1], true, false)
						|| empty && map.overlayTiles[next[1] * map.mapWidth + next[0]] != -128)
				{
					continue;
				}
				dist[next[0]][next[1]] = dist[cell[0]][cell[1]] + 1;
				from[next[0]][next[1]] = cell;
				queue.addElement(next);
			}
		}
		return dist;
	}

	// 到最近一个与英雄相邻的格的路径，最多 movePoints 格
	public final Vector pathToHero(BattleUnit unit)
	{
		int[][] dist = search(unit, true);
		byte[] goal = null;
		for(int col = 0; col < map.mapWidth; col++)
		{
			for(int row = 0; row < map.mapHeight; row++)
			{
				if(dist[col][row] > 0 && (goal == null || dist[col][row] < dist[goal[0]][goal[1]]))
				{
					byte[][] cells = neighbours(col, row);
					for(int i = 0; i < cells.length; i++)
					{
						if(heroAt(cells[i]) != null)
						{
							goal = new byte[] { (byte)col, (byte)row };
						}
					}
				}
			}
		}
		Vector path = new Vector();
		// Walks predecessors back from the goal. The start cell has no predecessor, so it is left
		// out. No goal gives an empty path.
		for(byte[] cell = goal; cell != null && from[cell[0]][cell[1]] != null; cell = from[cell[0]][cell[1]])
		{
			path.insertElementAt(new byte[] { cell[0], cell[1] }, 0);
		}
		// Example: if the goal is 5 steps away and movePoints is 3, only the first 3 cells are
		// kept.
		while(path.size() > unit.movePoints)
		{
			path.removeElementAt(path.size() - 1);
		}
		return path;
	}

	private byte[][] neighbours(BattleUnit unit)
	{
		return neighbours(unit.col, unit.row);
	}

	private byte[][] neighbours(int col, int row)
	{
		byte[][] cells = new byte[4][];
		for(byte d = 0; d < 4; d++)
		{
			// 越过崖边的一跳不算相邻
			cells[d] = map.stepFrom(col, row, d, true);
			// A step's third byte is nonzero when it jumps a ledge. Such cells become null, so the
			// array always has 4 entries, some of them null.
			cells[d] = cells[d] != null && cells[d][2] == 0 ? cells[d] : null;
		}
		return cells;
	}

	private BattleUnit heroAt(byte[] cell)
	{
		if(cell == null)
		{
			return null;
		}
		BattleUnit unit = map.getRole(map.overlayTiles[cell[1] * map.mapWidth + cell[0]]);
		// Only visible heroes count; enemies and items on the cell give null.
		return unit != null && map.heroes.contains(unit) && !unit.hidden ? unit : null;
	}

	protected void keyPressed(int keyCode)
	{
		int action = getGameAction(keyCode);
		switch(state)
		{
		case WALK:
			if(keyCode == KEY_NUM0)
			{
				endHeroTurn();
			}
			else
			if(keyCode == KEY_NUM1)
			{
				skill(hero.canSkillA, BattleUnit.skillCostA[hero.kind], BattleUnit.skillNamesA[hero.kind], 'A', (byte)2);
			}
			else
			if(keyCode == KEY_NUM3)
			{
				skill(hero.canSkillB, BattleUnit.skillCostB[hero.kind], BattleUnit.skillNamesB[hero.kind], 'B', (byte)3);
			}
			else
			if(action == FIRE)
			{
				aim((byte)1);
			}
			else
			{
				// Any other key is passed to the hero as movement input.
				hero.input(keyCode, action);
			}
			break;
		case AIM:
			if(action == FIRE)
			{
				fire();
			}
			else
			if(keyCode == KEY_STAR)
			{
				setUnitsAction((byte)0, true);
				state = WALK;
			}
			else
			if(action == UP || action == LEFT || action == DOWN || action == RIGHT)
			{
				// UP/LEFT add size - 1, which is one step back modulo size. Example: with 2
				// targets, DOWN from pick 0 gives 1. AIM is entered only with at least one target,
				// so size is never 0 here.
				pick = (pick + (action == UP || action == LEFT ? attackers.size() - 1 : 1)) % attackers.size();
				pointCursor();
			}
			break;
		}
	}

	protected void keyReleased(int keyCode)
	{
		if(hero != null)
		{
			// Releasing any key stops the hero, so a held direction walks only until release.
			hero.reset();
		}
	}

	// 学会了且法力够才能用特技，否则说出缺什么
	private void skill(boolean learned, byte cost, String name, char which, byte mode)
	{
		// Learning is checked before energy, so an unlearned skill never reports the cost.
		if(!learned)
		{
			say(TileMap.roleNames[hero.kind] + "还没有学会特技" + which);
		}
		else
		if(hero.energy < cost)
		{
			say("法力不足，" + name + "需要" + cost);
		}
		else
		{
			aim(mode);
		}
	}

	// 标出四周的目标：攻击和特技A 标敌人与宝箱，特技B 标相邻的同伴
	private void aim(byte mode)
	{
		// Aiming is ignored while the hero is animating.
		if(hero.mod != 0)
		{
			return;
		}
		byte[][] cells = neighbours(hero);
		if(mode == 3)
		{
			// Skill B clears old marks and marks only adjacent heroes. Attacks and skill A let the
			// hero mark its own targets through aimed.
			setUnitsAction((byte)0, true);
			for(int i = 0; i < cells.length; i++)
			{
				BattleUnit unit = heroAt(cells[i]);
				if(unit != null)
				{
					attackers.addElement(unit);
					unit.paintMod = 1;
				}
			}
		}
		else
		{
			hero.aimed(cells);
		}
		// With nothing marked, a message is shown and the state stays WALK.
		if(attackers.size() == 0)
		{
			say(mode == 3 ? "身边没有同伴" : "身边没有可攻击的目标");
			return;
		}
		aimMode = mode;
		pick = 0;
		pointCursor();
		state = AIM;
	}

	private void pointCursor()
	{
		BattleUnit target = (BattleUnit)attackers.elementAt(pick);
		cursorX = (byte)target.col;
		cursorY = (byte)target.row;
	}

	private void fire()
	{
		BattleUnit target = (BattleUnit)attackers.elementAt(pick);
		hero.setDirection(TileMap.turnDirection((byte)hero.col, (byte)hero.row, (byte)target.col, (byte)target.row));
		switch(aimMode)
		{
		case 1:
			// statusMarkB doubles the attack; the test shows 12 becoming 24.
			hero.strike(false, target, hero.statusMarkB ? hero.attack * 2 : hero.attack);
			break;
		case 2:
			hero.energy -= BattleUnit.skillCostA[hero.kind];
			hero.strike(true, target, hero.attack);
			// Skill A damage is applied later, in update, once the strike animation ends. A kind 4
			// hero also hits every marked enemy.
			skillTargets = new Vector();
			for(int i = 0; i < attackers.size(); i++)
			{
				BattleUnit unit = (BattleUnit)attackers.elementAt(i);
				if(unit == target || hero.kind == 4 && map.enemies.contains(unit))
				{
					skillTargets.addElement(unit);
				}
			}
			break;
		case 3:
			hero.energy -= BattleUnit.skillCostB[hero.kind];
			switch(hero.kind)
			{
			case 2:
				target.statusMarkB = true;
				target.setEffect((byte)4);
				break;
			case 4:
				// Heals a third of full hp, capped at full. Example: with maxHp 60 and hp 20, hp
				// becomes 40.
				target.hp = (byte)Math.min(target.maxHp, target.hp + target.maxHp / 3);
				target.setEffect((byte)1);
				break;
			case 6:
				target.statusMarkA = true;
				target.setEffect((byte)3);
				break;
			}
			// The buff or heal effect (mode 8) is cleared after 10 frames.
			effectTimer = 10;
			break;
		}
		// Marks and targets are cleared before ACT, so the next aim starts fresh.
		setUnitsAction((byte)0, true);
		state = ACT;
	}

	// 所有单位的标记设为 action；clear 时清空目标
	public final void setUnitsAction(byte action, boolean clear)
	{
		if(clear)
		{
			attackers.removeAllElements();
		}
		Vector[] groups = { map.heroes, map.enemies, map.items };
		for(int g = 0; g < groups.length; g++)
		{
			for(int i = 0; i < groups[g].size(); i++)
			{
				((BattleUnit)groups[g].elementAt(i)).paintMod = action;
			}
		}
	}

	// 单位面对的格；只有有等级表的英雄会拾取物品
	public final byte[] facingCell(byte col, byte row, byte direction, byte cost)
	{
		BattleUnit unit = map.getRole(map.overlayTiles[row * map.mapWidth + col]);
		// Only a tier 0 unit with an hpTable entry gets a facing cell; otherwise null is returned.
		if(unit == null || unit.tier != 0 || BattleUnit.hpTable[unit.kind] == null)
		{
			return null;
		}
		return map.stepFrom(col, row, direction, true);
	}

	public final void sayPickedUp()
	{
		say(TileMap.roleNames[hero.kind] + "拾得物品");
	}

	public final void drawMapCell(Graphics g)
	{
		int w = map.cellWidth, h = map.cellHeight;
		// Odd rows are shifted half a cell right, and rows are half a cell apart. Example: with 32
		// x 16 cells, the cursor at (3, 15) starts at x = 96 + 16 + offsetX and y = 120 + offsetY.
		int x = cursorX * w + (cursorY % 2 != 0 ? w / 2 : 0) + map.offsetX;
		int y = cursorY * (h / 2) + map.offsetY;
		g.setColor(0xFFFF00);
		g.drawLine(x, y + h / 2, x + w / 2, y);
		g.drawLine(x + w / 2, y, x + w, y + h / 2);
		g.drawLine(x + w, y + h / 2, x + w / 2, y + h);
		g.drawLine(x + w / 2, y + h, x, y + h / 2);
	}

	public final void say(String text)
	{
		message = text;
		// The message stays for 25 frames.
		messageTimer = 25;
	}

	public static void drawNumber(Graphics g, String text, int x, int y, int anchor)
	{
		g.setColor(0xFF3030);
		// anchor 0 stands for top-left.
		g.drawString(text, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	// shadow：先画一层黑色描边
	public static void drawText(Graphics g, String text, int x, int y, int colour, boolean shadow)
	{
		if(shadow)
		{
			g.setColor(0);
			// The shadow is drawn 1 pixel down and right, under the main text.
			g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(colour);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
