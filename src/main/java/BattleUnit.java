/*
 * Controls one unit on the battle grid, such as a hero, an enemy or an item box. It keeps the
 * unit's stats, its grid cell and pixel position, and a mode value (`mod`) that both `update` and
 * `paint` switch on. `update` runs walking: either key-driven steps through `handleKey` and
 * `move`, or a queued path through `setPath` and `followPath`. `paint` draws the frame for the
 * current mode and moves timed effects along; many of them set `mod` back to 0 when they finish.
 * Occupancy is written into the shared `battle.overlayTiles` array, where -128 marks a free cell
 * and any other value is a `roleRegistry` key.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 对战中的单位类，包括敌方和同伴。
 * 
 */

public final class BattleUnit {

	private GameCanvas game;

	// 经验
	public int exp = 0;

	// 等级
	public byte level = 0;

	/**
	 * Starts at 7 in the constructor.
	 */
	public byte movePoints;

	public byte energy = 0;

	public byte hp = 0;

	/**
	 * Damage still to drain from `hp` during the hurt animation. It drops by 2 each frame and can
	 * go below zero.
	 */
	public byte damageLeft;

	public byte attack;

	public boolean canAct;

	// 可使用A技能
	public boolean canSkillA;

	// 可使用B技能
	public boolean canSkillB;

	// 不同状态图
	public FrameAnimation sprite;

	/**
	 * Grid cell of the unit. Rows are staggered: odd rows sit half a cell to the right, and each
	 * row is half a cell high (see `alignPoints`).
	 */
	public int col = 5,
			row = 23;

	// 步数 
	public byte stepIndex = 0;

	/**
	 * `tileBak` holds the overlay value that was under the unit when it took its cell, so it can
	 * be put back when the unit leaves. It starts at -128, which means an empty cell.
	 */
	public byte kind,
			paintMod,
			renderType,
			mod,
			tier,
			tileBak = -128,
			direction = 0,
			moveCost;

	/**
	 * `absX` and `absY` are map pixel coordinates. The camera offset is added only when painting.
	 */
	public int absX,
			absY,
			damagePending;

	public BattleUnit target;

	// 是否正在行走
	public boolean isMoving;

	public byte actionTick;

	public boolean momentary,
			isBusy,
			isFrozen,
			isTargeted;

	// 等级数据
	public static final byte[] lvA = {
			0,
			0,
			3,
			0,
			4,
			0,
			2 
	}, lvB = {
			0,
			0,
			1,
			0,
			1,
			0,
			4
	};

	public boolean cameraFollows;

	// 行动状态
	public byte actionState = 0;

	// 下一个移动目标格
	public byte[] nextCell;

	// 特技名称
	public static final String[] skillNamesA = { null, null, "落日拳", null, "破天锤", null, "旋风斩" },
			skillTipsA = {
					null,
					null,
					"对敌人发起强力的攻击。消耗法力！",
					null,
					"攻击周围的敌人。消耗法力。！",
					null,
					"攻击敌人，并且冻结敌人一个回合。消耗法力。！"
	},
			skillMenuNamesB = {
					null,
					null,
					"激      励",
					null,
					"疗      伤",
					null,
					"保      护"
	}, skillNamesB = {
			null,
			null,
			"激励",
			null,
			"疗伤",
			null,
			"保护"
	},
			skillTipsB = {
					null,
					null,
					"让同伴的攻击力加倍一个回合。消耗法力！",
					null,
					"恢复同伴的部分生命值。消耗法力！",
					null,
					"让同伴防御加倍一回合。消耗法力！"
	};

	/**
	 * Per-kind stat tables. Only kinds 2, 4 and 6 have rows, each with 10 entries for level
	 * indices 0 to 9.
	 */
	public static final byte[][] hpTable = {
			null,
			null,
			{ 45, 50, 55, 65, 70, 75, 80, 85, 90, 100 },
			null,
			{ 30, 40, 45, 50, 60, 65, 70, 75, 80, 85 },
			null,
			{ 50, 60, 65, 70, 75, 80, 85, 90, 95, 100 },
			null,
			null,
			null,
			null
	};

	public static final byte[][] energyTable = { 
			null,
			null,
			{
					5,
					10,
					15,
					20,
					25,
					30,
					35,
					40,
					45,
					50
			},
			null,
			{
					10,
					20,
					30,
					35,
					40,
					45,
					50,
					55,
					60,
					65
			},
			null,
			{
					15,
					20,
					25,
					30,
					35,
					40,
					45,
					50,
					55,
					60
			},
			null,
			null 
	}, attackTable = {
			null,
			null,
			{
					10,
					15,
					20,
					22,
					24,
					26,
					28,
					30,
					32,
					34
			},
			null,
			{
					8,
					10,
					15,
					18,
					20,
					22,
					24,
					26,
					28,
					30
			},
			null,
			{
					10,
					12,
					18,
					20,
					22,
					24,
					26,
					28,
					30,
					32
			},
			null,
			null 
	};

	/**
	 * Skill costs indexed by `kind`, in the same layout as `lvA` and `lvB`.
	 */
	public static byte[] skillCostA = { 0, 0, 20, 0, 30, 0, 25 },
			skillCostB = { 0, 0, 10, 0, 20, 0, 35 };

	public static final String[] fallWords = {
			null,
			null,
			"想不到，我竟然被打败了。",
			null,
			"敌人太强了，我先撤退了。",
			null,
			"呼~ 呼，我休息一下就来。"
	};

	/**
	 * Shared by all units. It picks the charge-effect frame, and frames above 3 are not drawn.
	 */
	public static byte chargeAnimFrame = 0;

	public static byte goodsFrame = 0;

	public boolean hidden,
			isAlive,
			appearing,
			attacked,
			attackedAround,
			backwards,
			isFlashing,
			isHurt,
			fallen,
			statusMarkA,
			statusMarkB;

	private boolean boxOpened;

	public byte effectIndex,
			gainAmount,
			eventCode,
			maxHp,
			expReward,
			textTick,
			spareState;

	public byte itemType = 0;

	public boolean pickedUp;

	/**
	 * Hp value to restore once the hurt drain ends. `damage` clamps it at 0.
	 */
	private int hpAfterHit;

	/**
	 * 0 means no jump, 1 shifts `absY` down and 2 shifts it up by `jumpHeight` when the unit
	 * enters the cell.
	 */
	private byte jumpDir;

	/**
	 * Frame counter shared by `paintHurt`, `specialAttack` and the item-opening animation.
	 * `damage` resets it to 0.
	 */
	private byte stepTick;

	private byte animTimer;

	private byte numberRise;

	private byte chargeType;

	private byte idleFrame;

	private boolean flickerOn;

	private boolean readsEvents;

	private TileMap battle;

	private int jumpHeight;

	/**
	 * Queue of byte[2] {col,row} cells used by `followPath`.
	 */
	private Vector path;

	public byte index;

	/**
	 * Last direction committed by `setDirection`. When `move` sees `direction` differ from it, the
	 * unit only turns instead of stepping.
	 */
	private byte lastDirection;

	public BattleUnit(TileMap map, byte index, byte kind) {
		this.canAct = true;
		this.movePoints = 7;
		this.textTick = 0;
		this.nextCell = new byte[2];
		this.battle = map;
		this.game = battle.game;
		this.index = index;
		this.kind = kind;
		this.mod = 0;
		this.hidden = false;
	}

	/**
	 * Collects the units on the given target cells into `game.attackers` and marks each one with
	 * the `paintMod` 1 tip. Enemies return early after only clearing `game.canAttack`. Units with
	 * tier 0 and dropped goods (`mod` 9) are skipped. `game.canAttack` ends up set by the last
	 * unit added, so a later non-tier-2 unit overwrites an earlier true.
	 */
	public final void aimed(byte[][] targets) {
		game.canAttack = false;
		if (battle.enemies.contains(this)) {
			return;
		}
		game.setUnitsAction((byte) 0, true);
		for (int i = 0; i < targets.length; ++i) {
			if (targets[i] != null) {
				// Looks up the overlay cell at row * mapWidth + col. The value stored there is a
				// registry key.
				byte unit = battle.overlayTiles[targets[i][1] * battle.mapWidth + targets[i][0]];
				if (unit != -128) {
					BattleUnit bu = (BattleUnit) TileMap.roleRegistry.get(unit + "");
					if (bu.tier != 0 && bu.mod != 9) {
						game.attackers.addElement(bu);
						bu.paintMod = 1;
						game.canAttack = bu.tier == 2;
					}
				}
			}
		}
	}

	/**
	 * Recomputes the skill flags from `level` and returns a "learned" message only when `level`
	 * equals an unlock level exactly. For example, kind 2 at level 3 matches `lvA[2]` = 3, so the
	 * message names skill A. Any other level returns null. If both thresholds were equal, skill A
	 * would win.
	 */
	public final String updateSkillStatus() {
		this.canSkillA = level >= lvA[kind];
		this.canSkillB = level >= lvB[kind];
		if (this.level == lvA[kind]) {
			return new StringBuffer().append(TileMap.roleNames[kind]).append("学会特技-").append(skillNamesA[kind]).append("！").toString();
		} else if (this.level == lvB[kind]) {
			return new StringBuffer().append(TileMap.roleNames[kind]).append("学会特技-").append(skillNamesB[kind]).append("！").toString();
		}
		return null;
	}

	/**
	 * Adds experience and 2 energy, clamped to the current level's maximum. For example, kind 2 at
	 * level 0 with energy 4 goes to 5, not 6. It does nothing at level 9 or for a `momentary`
	 * unit. `level` itself never changes here.
	 */
	public final void incExp(byte amount) {
		if (level < 9 && !momentary) {
			exp += amount;
			energy += 2;
			energy = (energy > energyTable[kind][level] ? energyTable[kind][level] : energy);
		}
	}

	public final void aimedStart() {
		this.isBusy = true;
		this.actionState = 4;
		this.mod = 2;
		this.actionTick = 0;
	}

	/**
	 * Advances one tick along the queued path. At `stepIndex` 0 it takes the head cell, sets any
	 * jump and turns toward it. After 4 ticks (`stepIndex` 0 to 3) the cell is popped. An empty
	 * path switches to `mod` 1, and `move` then drops the unit to idle once `canAct` is true.
	 */
	private void followPath() {
		int available = path.size();
		if (available <= 0) {
			mod = 1;
			isMoving = false;
			if (backwards) {
				direction = TileMap.opposite(direction);
				backwards = false;
			}
			return;
		}
		if (stepIndex == 0) {
			byte[] cell = (byte[]) path.elementAt(0);
			nextCell = cell;
			setJump(cell[0], cell[1]);
			direction = TileMap.turnDirection((byte) col, (byte) row, cell[0], cell[1]);
		}
		step(true, stepIndex, (byte) 3, (byte) 4, (byte) 2);
		if (stepIndex >= 3) {
			// A nonzero event cell under the unit stores its code and sets `mod` 0. `update` then
			// stops calling `followPath`, so the rest of the path is abandoned.
			if (readsEvents) {
				byte taker = battle.eventGrid[col][row];
				if (taker != 0) {
					eventCode = taker;
					mod = 0;
				}
			}
			path.removeElementAt(0);
			stepIndex = 0;
		} else {
			++stepIndex;
		}
	}

	public final void preStrike() {
		this.isBusy = true;
		this.actionState = 7;
		this.mod = 2;
		this.actionTick = 0;
	}

	/**
	 * Computes the extra vertical shift for moves that cross more than one staggered row. A normal
	 * step covers one row, so only the surplus rows jump. For example, going from row 10 to row 13
	 * gives dy 3 and ((3-1)/2) * cellHeight, which is 2 half-height rows, with `jumpDir` 1 (down).
	 */
	private void setJump(byte x, byte y) {
		int dy = Math.abs(y - row);
		jumpDir = 0;
		if (dy > 1) {
			jumpHeight = ((dy - 1) / 2) * battle.cellHeight;
			if (y > row) {
				jumpDir = 1;
			} else {
				jumpDir = 2;
			}
		}
	}

	/**
	 * If the unit at `cell` is dropped goods (`mod` 9), it removes them from the overlay and
	 * applies their effect. Type 1 restores a third of max hp and type 5 restores a third of max
	 * energy, each trimmed so the maximum is not passed. For example, with max hp 45 and hp 40,
	 * the gain of 15 becomes 5. Type 2 gives 30 experience. `pickedUp` is left true for
	 * `showGain`.
	 */
	private void pickUp(byte[] cell) {
		if (cell == null) {
			return;
		}
		pickedUp = false;
		int pos = cell[1] * battle.mapWidth + cell[0];
		byte target = battle.overlayTiles[pos];
		BattleUnit bu = (BattleUnit) TileMap.roleRegistry.get(target + "");
		if (bu != null && bu.mod == 9) {
			battle.overlayTiles[pos] = -128;
			effectIndex = bu.itemType;
			switch (bu.itemType) {
			case 1:
				gainAmount = (byte) (hpTable[kind][level] / 3);
				int t = hp + gainAmount;
				if (t > hpTable[kind][level]) {
					gainAmount = (byte) (gainAmount - (t - hpTable[kind][level]));
				}
				hp += gainAmount;
				break;
			case 2:
				gainAmount = 30;
				incExp((byte) 30);
				break;
			case 5:
				gainAmount = (byte) (energyTable[kind][level] / 3);
				int z = energy + gainAmount;
				if (z > energyTable[kind][level]) {
					gainAmount = (byte) (gainAmount - (z - energyTable[kind][level]));
				}
				energy += gainAmount;
				break;
			}
			pickedUp = true;
		}
	}

	/**
	 * Tier-2 units never enter the falling animation. Others go to `mod` 3, and `paintCharacter`
	 * sets `fallen` when it finishes.
	 */
	public final void fall() throws Exception {
		if (tier == 2) {
			return;
		}
		this.mod = 3;
		this.animTimer = 0;
		this.textTick = 0;
	}

	public final void vanish() {
		animTimer = 0;
		hidden = false;
		this.mod = 7;
	}

	/**
	 * 移除当前单位
	 * @param all 是否完全移除
	 */
	public final void remove(boolean all) {
		// 如果是敌人，并且不是默认状态，标记删除，待收集
		if (battle.enemies.contains(this) && itemType != 0) {
			this.mod = 9;
			battle.enemies.removeElement(this);
		} else {
			// Clears the overlay cell first. With `all`, `setTile(tileBak)` then writes back
			// whatever value the unit had covered.
			this.hidden = true;
			battle.overlayTiles[row * battle.mapWidth + col] = -128;
			if (all) {
				setTile(tileBak);
				battle.heroes.removeElement(this);
				battle.enemies.removeElement(this);
				battle.items.removeElement(this);
			}
		}
	}

	/**
	 * Clears the old cell, snaps to the new one and starts the appear effect. The unit stays
	 * hidden until `paintAppearing` reaches frame 8.
	 */
	public final void placeAt(byte x, byte y) {
		setTile((byte) -128);
		col = x;
		row = y;
		alignPoints(false);
		animTimer = 0;
		appearing = true;
		hidden = true;
		occupyTile(index);
	}

	/**
	 * Timeline by `animTimer`: effect cells 2, 1, 2 over frames 0-2, 3-4 and 5-6. Frame 7 shows
	 * only the shadow. At 8 the unit becomes visible with `mod` 0.
	 */
	private void paintAppearing(Graphics g, int _x, int _y) {
		if (appearing) {
			g.drawImage(GameCanvas.shadowImage, _x - 8, _y - 3, 0);
			if (animTimer <= 2) {
				GameCanvas.effectSheet.drawCells(g, _x - 8, _y - 32, 1, 2);
			} else if (animTimer <= 4) {
				GameCanvas.effectSheet.drawCells(g, _x - 8, _y - 32, 1, 1);
			} else if (animTimer <= 6) {
				GameCanvas.effectSheet.drawCells(g, _x - 8, _y - 32, 1, 2);
			} else if (animTimer >= 8) {
				hidden = false;
				mod = 0;
				appearing = false;
			}
			animTimer++;
		}
	}

	/**
	 * Screen position is the map pixel position plus the battle camera offset plus the caller
	 * offset, raised by `lift`. The appear effect runs before the hidden check because it plays
	 * while the unit is still hidden.
	 */
	public final void paint(Graphics g, int _x, int _y, byte lift) {
		int x = absX + battle.offsetX + _x;
		int y = absY + battle.offsetY + _y;
		y -= lift;
		paintAppearing(g, x, y);
		if (hidden) {
			return;
		}
		if (mod != 3) {
			g.drawImage(GameCanvas.shadowImage, x - 10, y - 5, 0);
		}
		if (isTargeted) {
			g.drawImage(game.lockImage, x - 13, y - 7, 0);
		}
		switch (renderType) {
		case 0:
			paintCharacter(g, x, y);
			break;
		case 1:
			paintItem(g, x, y);
			break;
		}
		switch (paintMod) {
		case 1:
			game.tipSheet.setFrame(0);
			game.tipSheet.draw(g, x - 1, y);
			break;
		case 2:
			paintHpBar(g, x, y - 40);
			break;
		}
		if (isFrozen) {
			game.sleepSheet.setFrame(0);
			game.sleepSheet.draw(g, x, y - 30);
		} else if (attacked || attackedAround) {
			game.sleepSheet.setFrame(1);
			game.sleepSheet.draw(g, x, y - 20);
		}
		if (statusMarkA) {
			game.goodsSheet.setFrame(7);
			game.goodsSheet.drawAt(g, x, y + 5, goodsFrame);
		} else if (statusMarkB) {
			game.goodsSheet.setFrame(6);
			game.goodsSheet.drawAt(g, x, y + 5, goodsFrame);
		}
	}

	/**
	 * Directions 0 and 3 use frame 5 and directions 1 and 2 use frame 4. Directions 1 and 3 are
	 * drawn mirrored, the same pattern as `pose` and `paintWalk`.
	 */
	private void paintStrike(Graphics g, int _x, int _y) {
		sprite.flip = 1;
		switch (direction) {
		case 0:
			sprite.setFrame(5);
			sprite.draw(g, _x, _y);
			break;
		case 1:
			sprite.setFrame(4);
			sprite.drawMirrored(g, _x, _y);
			break;
		case 2:
			sprite.setFrame(4);
			sprite.draw(g, _x, _y);
			break;
		case 3:
			sprite.setFrame(5);
			sprite.drawMirrored(g, _x, _y);
			break;
		}
	}

	/**
	 * Skill timeline by `actionTick`: a full-screen fill at ticks 9-10, `isFlashing` only at 10,
	 * the sound at 13, and at 20 the unit frees itself and returns to `mod` 1. Kind 6 reuses the
	 * strike frames.
	 */
	private void paintSkill(Graphics g, int _x, int _y) {
		sprite.flip = 1;
		if (actionTick >= 9 && actionTick <= 10) {
			g.setColor(0x0FFFFFFF);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}
		if (kind == 6) {
			paintStrike(g, _x, _y);
		} else {
			switch (direction) {
			case 0:
				sprite.setFrame(9);
				sprite.draw(g, _x, _y);
				break;
			case 1:
				sprite.setFrame(8);
				sprite.drawMirrored(g, _x, _y);
				break;
			case 2:
				sprite.setFrame(8);
				sprite.draw(g, _x, _y);
				break;
			case 3:
				sprite.setFrame(9);
				sprite.drawMirrored(g, _x, _y);
				break;
			}
		}
		if (!GameCanvas.battleSkip) {
			switch (actionTick) {
			case 13:
				battle.game.sound.play(7, 1);
				break;
			}
		}
		isFlashing = (actionTick == 10);
		if (actionTick >= 20) {
			isBusy = false;
			this.mod = 1;
		} else {
			actionTick++;
		}
	}

	/**
	 * If drawing the leaving frames throws, it falls back to the standing pose.
	 */
	private void paintLeaving(Graphics g, int _x, int _y) {
		sprite.flip = -1;
		try {
			switch (direction) {
			case 0:
				sprite.setFrame(11);
				sprite.draw(g, _x, _y);
				break;
			case 1:
				sprite.setFrame(10);
				sprite.drawMirrored(g, _x, _y);
				break;
			case 2:
				sprite.setFrame(10);
				sprite.draw(g, _x, _y);
				break;
			case 3:
				sprite.setFrame(11);
				sprite.drawMirrored(g, _x, _y);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			pose(g, _x, _y, direction, false);
		}
	}

	/**
	 * `mod` 0 draws the closed box. `mod` 2, entered through `damage`, shows the box for 3 frames,
	 * then plays `bombSheet` until it reports done, then shows the goods until `stepTick` 15.
	 * After that the box is removed if it holds nothing, or otherwise left as goods (`mod` 9) to
	 * pick up.
	 */
	private void paintItem(Graphics g, int _x, int _y) {
		switch (mod) {
		case 0:
			g.drawImage(game.iconImage, _x - 8, _y - 26, 0);
			break;
		case 2:
			if (stepTick >= 3) {
				if (!boxOpened) {
					boxOpened = game.bombSheet.draw(g, _x, _y);
				} else {
					paintGoods(g, _x, _y);
					if (stepTick >= 15) {
						paintMod = 0;
						isHurt = false;
						if (itemType == 0) {
							remove(true);
						} else {
							mod = 9;
						}
					} else {
						stepTick++;
					}
				}
			} else {
				stepTick++;
				g.drawImage(game.iconImage, _x - 8, _y - 26, 0);
			}
			break;
		case 9:
			paintGoods(g, _x, _y);
			break;
		}
	}

	/**
	 * Types 3 and 4 share frame 5. Type 0 draws nothing.
	 */
	private void paintGoods(Graphics g, int _x, int _y) {
		switch (itemType) {
		case 1:
			game.goodsSheet.setFrame(0);
			break;
		case 2:
			game.goodsSheet.setFrame(2);
			break;
		case 3:
		case 4:
			game.goodsSheet.setFrame(5);
			break;
		case 5:
			game.goodsSheet.setFrame(1);
			break;
		}
		if (itemType != 0) {
			game.goodsSheet.drawAt(g, _x, _y, TileMap.animPhase);
		}
	}

	/**
	 * Hurt timeline by `stepTick`: hurt frames at 3-5. With `drain`, the damage number rises for
	 * 11 frames starting at 6, and from 13 on `hp` drains 2 per frame. Once `damageLeft` reaches 0
	 * or below, `hp` is set to `hpAfterHit`, which corrects any overshoot: a 5-point hit drains 2,
	 * 2, 2 and then restores the exact value. In skip mode `hp` is set at tick 13 at once.
	 */
	private void paintHurt(Graphics g, int _x, int _y, boolean drain) {
		sprite.flip = 1;
		if (stepTick >= 3 && stepTick <= 5) {
			switch (direction) {
			case 0:
				sprite.setFrame(7);
				sprite.draw(g, _x, _y);
				break;
			case 1:
				sprite.setFrame(6);
				sprite.drawMirrored(g, _x, _y);
				break;
			case 2:
				sprite.setFrame(6);
				sprite.draw(g, _x, _y);
				break;
			case 3:
				sprite.setFrame(7);
				sprite.drawMirrored(g, _x, _y);
				break;
			}
		} else {
			pose(g, _x, _y, direction, true);
		}
		if (drain) {
			if (!GameCanvas.battleSkip) {
				paintHpBar(g, _x, _y - 40);
			}
			if (stepTick >= 13) {
				if (GameCanvas.battleSkip) {
					hp = (byte) hpAfterHit;
					isHurt = false;
					mod = 0;
				} else {
					if (damageLeft <= 0) {
						hp = (byte) hpAfterHit;
						isHurt = false;
						mod = 0;
						paintMod = 0;
					} else {
						hp -= 2;
						damageLeft -= 2;
					}
				}
			} else if (stepTick >= 6) {
				if (numberRise <= 10 && !GameCanvas.battleSkip) {
					GameCanvas.drawNumber(g, Math.abs(damageLeft) + "", _x - 5, _y - numberRise - 30, 0);
				}
				numberRise++;
			}
			stepTick++;
		}
	}

	/**
	 * Uses the shared `stepTick`. The hurt pose is shown without draining when `eventCode` is 1,
	 * and the unit returns to idle at tick 40.
	 */
	private void specialAttack(Graphics g, int _x, int _y) {
		if (eventCode == 1) {
			paintHurt(g, _x, _y, false);
		} else {
			pose(g, _x, _y, direction, true);
		}
		stepTick++;
		if (stepTick >= 40) {
			mod = 0;
		}
	}

	/**
	 * Bars are drawn at half scale. For example, `maxHp` 50 gives a 25 px bar, and hp 40 with
	 * `damageLeft` 10 gives 15 px red and 5 px pale for the part being lost. `damageLeft` is first
	 * capped at `hp`.
	 */
	private boolean paintHpBar(Graphics g, int _x, int _y) {
		damageLeft = (damageLeft > hp ? hp : damageLeft);
		int kept = (hp - damageLeft) / 2;
		int losing = damageLeft / 2;
		int barWidth = maxHp / 2;
		int left = _x - barWidth / 2;
		g.setColor(0x00A66565);
		g.fillRect(left - 1, _y + 1, barWidth + 2, 5);
		g.setColor(0x00750C0C);
		g.drawRect(left - 1, _y + 1, barWidth + 2, 5);
		if (kept < 0) {
			kept = 0;
		}
		g.setColor(0x00FF0000);
		g.fillRect(left, _y + 2, kept, 4);
		g.setColor(0x00F08F8F);
		g.fillRect(left + kept, _y + 2, losing, 4);
		return false;
	}

	private void paintCharge(Graphics g, int _x, int _y, byte type) {
		switch (type) {
		case 1:
		case 2:
			game.goodsSheet.setFrame(3);
			break;
		case 3:
			game.goodsSheet.setFrame(5);
			break;
		case 4:
			game.goodsSheet.setFrame(4);
			break;
		}
		// Only frames 0-3 of the shared counter are drawn, so the effect disappears once the
		// counter moves past 3.
		if (chargeAnimFrame <= 3) {
			game.goodsSheet.drawAt(g, _x, _y, chargeAnimFrame);
		}
	}

	/**
	 * Dispatches on `mod`: 0 idle, 1 walk, 2 action by `actionState`, 3 falling, 4/5 leaving, 6
	 * nothing, 7 vanish, 8 charge effect, 9 goods, 10 pickup text, 11 level-up icon.
	 */
	private void paintCharacter(Graphics g, int _x, int _y) {
		switch (this.mod) {
		case 0:
			pose(g, _x, _y, direction, true);
			break;
		case 1:
			paintWalk(g, _x, _y, direction);
			break;
		case 2:
			switch (this.actionState) {
			case 2:
				paintWalk(g, _x, _y, direction);
				break;
			case 4:
				paintStrike(g, _x, _y);
				// The hit lands on tick 1 of the strike, so the target starts its hurt animation
				// during the swing. The striker is freed at tick 4.
				if (actionTick == 1) {
					if (target != null) {
						target.damage((byte) damagePending);
					}
					if (!GameCanvas.battleSkip) {
						battle.game.sound.play(2, 1);
					}
				}
				if (actionTick >= 4) {
					isBusy = false;
					this.mod = 1;
				} else {
					actionTick++;
				}
				break;
			case 5:
				paintHurt(g, _x, _y, true);
				break;
			case 6:
				specialAttack(g, _x, _y);
				break;
			case 7:
				paintSkill(g, _x, _y);
				break;
			}
			break;
		case 3:
			// Falling: the pose blinks every other frame up to frame 5, effect cells are drawn at
			// 6-7, and from 8 a visible enemy shows its experience reward rising 2 px per frame.
			// After 8 frames `textTick` reaches 16 and `fallen` is set. Heroes and skip mode set
			// `fallen` at once.
			if (animTimer <= 5) {
				if (flickerOn) {
					pose(g, _x, _y, direction, false);
				}
				flickerOn = !flickerOn;
			} else if (animTimer <= 6) {
				GameCanvas.effectSheet.drawCells(g, _x - 8, _y - 32, 1, 1);
			} else if (animTimer <= 7) {
				GameCanvas.effectSheet.drawCells(g, _x - 8, _y - 32, 1, 1);
			} else if (animTimer >= 8) {
				if (!GameCanvas.battleSkip && battle.enemies.contains(this)) {
					GameCanvas.drawText(g, "经验 " + this.expReward, _x - 7, _y - 17 - textTick, 0x00FFFF00, true);
					textTick += 2;
					if (textTick >= 15) {
						fallen = true;
					}
				} else {
					fallen = true;
				}
			}
			animTimer++;
			break;
		case 4:
		case 5:
			paintLeaving(g, _x, _y);
			break;
		case 6:
			break;
		case 7:
			if (animTimer <= 2) {
				GameCanvas.effectSheet.drawCells(g, _x - 8, _y - 32, 1, 2);
			} else if (animTimer <= 4) {
				GameCanvas.effectSheet.drawCells(g, _x - 8, _y - 32, 1, 1);
			} else if (animTimer <= 6) {
				GameCanvas.effectSheet.drawCells(g, _x - 8, _y - 32, 1, 2);
			} else if (animTimer >= 8) {
				// At the end of the vanish effect the overlay cell is freed and the unit hides.
				battle.overlayTiles[row * battle.mapWidth + col] = -128;
				hidden = true;
				mod = 0;
			}
			animTimer++;
			break;
		case 8:
			pose(g, _x, _y, direction, true);
			paintCharge(g, _x, _y, chargeType);
			break;
		case 9:
			paintGoods(g, _x, _y);
			break;
		case 10:
			pose(g, _x, _y, direction, false);
			// `showGain` starts `textTick` at 20. It counts down, so the label rises toward y -
			// 40. Effect 4 shows only its name with no amount.
			if (textTick > 0) {
				String label = "";
				switch (effectIndex) {
				case 1:
					chargeType = 1;
					label = "体力";
					break;
				case 2:
					chargeType = 4;
					label = "经验";
					break;
				case 4:
					chargeType = 3;
					label = "天空清泉";
					break;
				case 5:
					chargeType = 3;
					label = "魔法";
					break;
				}
				paintCharge(g, _x, _y, chargeType);
				textTick--;
				GameCanvas.drawText(g, (effectIndex == 4 ? label
						: label + "+" + gainAmount), _x - 20, _y - 40 + textTick, 0x00FFFF00, true);
			} else {
				mod = 0;
			}
			break;
		case 11:
			// Cell 6 of the level-up icon is drawn behind the pose, and the frame chosen by
			// `chargeAnimFrame` is drawn over it.
			game.lupIcon.drawCells(g, _x - 13, _y - 90, 1, 6);
			pose(g, _x, _y, direction, true);
			game.lupIcon.drawCells(g, _x - 13, _y - 90, 1, chargeAnimFrame + 1);
			break;
		}
	}

	/**
	 * With `animate`, `flickerOn` toggles every third call. That is the same flag the falling
	 * blink reads.
	 */
	private void pose(Graphics g, int _x, int _y, byte dir, boolean animate) {
		switch (dir) {
		case 0:
			sprite.setFrame(1);
			sprite.draw(g, _x, _y);
			break;
		case 1:
			sprite.setFrame(0);
			sprite.drawMirrored(g, _x, _y);
			break;
		case 2:
			sprite.setFrame(0);
			sprite.draw(g, _x, _y);
			break;
		case 3:
			sprite.setFrame(1);
			sprite.drawMirrored(g, _x, _y);
			break;
		}
		if (animate) {
			if (idleFrame >= 2) {
				idleFrame = 0;
				flickerOn = !flickerOn;
			} else {
				idleFrame++;
			}
		}
	}

	private void paintWalk(Graphics g, int _x, int _y, byte dir) {
		if (backwards) {
			dir = TileMap.opposite(dir);
		}
		switch (dir) {
		case 0:
			sprite.setFrame(3);
			sprite.draw(g, _x, _y);
			break;
		case 1:
			sprite.setFrame(2);
			sprite.drawMirrored(g, _x, _y);
			break;
		case 2:
			sprite.setFrame(2);
			sprite.draw(g, _x, _y);
			break;
		case 3:
			sprite.setFrame(3);
			sprite.drawMirrored(g, _x, _y);
			break;
		}
	}

	/**
	 * Called on the tick a step crosses into the new cell. It collects goods on the destination,
	 * restores the old cell's overlay value, moves `col` and `row`, and takes the new cell.
	 * Calling `setDirection` keeps `lastDirection` in step so the next `move` does not read the
	 * step as a turn.
	 */
	private void enterCell(boolean moveIn) {
		if (moveIn) {
			pickUp(nextCell);
			setTile(tileBak);
			col = nextCell[0];
			row = nextCell[1];
			occupyTile(index);
		}
		setDirection(direction);
		if (!GameCanvas.battleSkip) {
			pickUp(game.facingCell((byte) col, (byte) row, direction, moveCost));
		}
		applyJump();
	}

	/**
	 * Centers the camera on the unit's cell. With `snap`, it also writes the unit into the overlay
	 * and resets the pixel position to the cell centre, using the same formula as `alignPoints`.
	 */
	public final void stopMoving(boolean snap) {
		cameraFollows = true;
		battle.centerOn((byte) col, (byte) row, false);
		int _x = col * battle.cellWidth + battle.cellWidth / 2;
		int _y = row * (battle.cellHeight / 2) + battle.cellHeight / 2;
		if (row % 2 != 0) {
			_x += battle.cellWidth / 2;
		}
		if (snap) {
			battle.overlayTiles[row * battle.mapWidth + col] = index;
			absX = _x;
			absY = _y;
		}
	}

	/**
	 * Starts the hurt state (`mod` 2, `actionState` 5). The displayed hp is only reduced frame by
	 * frame in `paintHurt`. On an item box the same `mod` 2 instead triggers the opening animation
	 * in `paintItem`.
	 */
	public final void damage(byte dmg) {
		statusMarkA = false;
		if (tier == 1) {
			game.effects.play((byte) 10);
		}
		paintMod = 0;
		isHurt = true;
		damageLeft = dmg;
		hpAfterHit = hp - dmg;
		hpAfterHit = (hpAfterHit < 0 ? 0 : hpAfterHit);
		actionState = 5;
		mod = 2;
		stepTick = 0;
		numberRise = 0;
	}

	/**
	 * Cell centre in pixels. For example, col 2 and row 3 with 32x16 cells gives x = 64 + 16 + 16
	 * (odd row shift) = 96 and y = 24 + 8 = 32.
	 */
	public final void alignPoints(boolean occupy) {
		int tx = col * battle.cellWidth + battle.cellWidth / 2;
		int ty = row * (battle.cellHeight / 2) + battle.cellHeight / 2;
		if (row % 2 != 0) {
			tx += battle.cellWidth / 2;
		}
		if (occupy) {
			occupyTile(index);
		}
		absX = tx;
		absY = ty;
	}

	/**
	 * Switches to the pickup text state (`mod` 10) only if `pickUp` found something during the
	 * last step.
	 */
	private void showGain() {
		if (pickedUp) {
			textTick = 20;
			mod = 10;
			pickedUp = false;
			game.sayPickedUp();
		}
	}

	private void applyJump() {
		switch (jumpDir) {
		case 1:
			absY += jumpHeight;
			break;
		case 2:
			absY -= jumpHeight;
			break;
		}
		jumpDir = 0;
	}

	/**
	 * Keys are only accepted while the unit is idle or walking.
	 */
	public final void input(int key, int action) {
		switch (mod) {
		case 0:
		case 1:
			handleKey(action);
			break;
		}
	}

	public final void reset() {
		canAct = true;
	}

	/**
	 * Actions 1, 2, 5 and 6 map to directions 0, 2, 3 and 1. Each one locks further input until
	 * `reset`, and sets `mod` 1 so `update` runs `move`. Input is ignored in the middle of a step.
	 */
	private void handleKey(int action) {
		if (!canAct || stepIndex != 0) {
			return;
		}
		switch (action) {
		case 1:
			direction = 0;
			canAct = false;
			mod = 1;
			break;
		case 2:
			direction = 2;
			canAct = false;
			mod = 1;
			break;
		case 5:
			direction = 3;
			canAct = false;
			mod = 1;
			break;
		case 6:
			direction = 1;
			canAct = false;
			mod = 1;
			break;
		}
	}

	public final void setEffect(byte effectId) {
		chargeType = effectId;
		mod = 8;
	}

	/**
	 * Moves the unit by (dx, dy) pixels for one tick and moves the camera by the opposite amount,
	 * which keeps a followed unit in place on screen. Directions 0 and 3 move up and cross into
	 * the new cell on the last tick. Directions 1 and 2 move down and cross on tick 0.
	 */
	private void step(boolean moveIn, byte tick, byte lastTick, byte dx, byte dy) {
		switch (direction) {
		case 0:
			if (cameraFollows) {
				battle.offsetY += dy;
				battle.offsetX += dx;
			}
			absX -= dx;
			absY -= dy;
			if (tick == lastTick) {
				enterCell(moveIn);
			}
			break;
		case 1:
			if (cameraFollows) {
				battle.offsetY -= dy;
				battle.offsetX -= dx;
			}
			absY += dy;
			absX += dx;
			if (tick == 0) {
				enterCell(moveIn);
			}
			break;
		case 2:
			if (cameraFollows) {
				battle.offsetY -= dy;
				battle.offsetX += dx;
			}
			absY += dy;
			absX -= dx;
			if (tick == 0) {
				enterCell(moveIn);
			}
			break;
		case 3:
			if (cameraFollows) {
				battle.offsetY += dy;
				battle.offsetX -= dx;
			}
			absY -= dy;
			absX += dx;
			if (tick == lastTick) {
				enterCell(moveIn);
			}
			break;
		}
	}

	/**
	 * One tick of key-driven walking. At the start of a step, a changed direction only turns the
	 * unit. A null, blocked or unreachable cell (`reach` 0) ends the walk and unlocks input.
	 * Otherwise the step takes cellHeight/4 ticks; with cellHeight 16 that is ticks 0-3, moving 4
	 * x 2 = 8 px, which is one half-height row.
	 */
	private void move() {
		byte[] cell;
		if (canAct && stepIndex == 0) {
			mod = 0;
			return;
		}
		if (stepIndex == 0) {
			if (lastDirection != direction) {
				setDirection(direction);
				cell = game.facingCell((byte) col, (byte) row, direction, moveCost);
				pickUp(cell);
				return;
			}
			cell = battle.stepFrom((byte) col, (byte) row, direction, true);
			pickUp(game.facingCell((byte) col, (byte) row, direction, moveCost));
			if (cell == null || battle.isBlocked(cell[0], cell[1], false, true) || battle.reach[cell[0]][cell[1]] == 0) {
				mod = 0;
				canAct = true;
				return;
			}
			setJump(cell[0], cell[1]);
			direction = TileMap.turnDirection((byte) col, (byte) row, cell[0], cell[1]);
			nextCell = cell;
		}
		byte lastStep = (byte) (battle.cellHeight / 4 - 1);
		step(true, stepIndex, lastStep, (byte) 4, (byte) 2);
		if (stepIndex >= lastStep) {
			stepIndex = 0;
			showGain();
			return;
		}
		stepIndex++;
	}

	public final void leaving() {
		this.mod = 4;
	}

	/**
	 * Reads the saved 0-based level and experience (defaults 1 and 0). It passes level + 1 because
	 * `setLevel` takes a 1-based value, so a saved 3 reloads the stats at index 3.
	 */
	public final void load() {
		try {
			SaveStore st = new SaveStore();
			st.open(kind + "");
			level = (byte) SaveStore.readInt("level", 1);
			exp = SaveStore.readInt("exp", 0);
			setLevel((byte) (level + 1));
			st.close();
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	/**
	 * Only walking states need per-tick logic. The other states advance inside `paint`.
	 */
	public final void update() {
		switch (mod) {
		case 1:
			move();
			break;
		case 2:
			switch (actionState) {
			case 2:
				followPath();
				break;
			}
			break;
		}
	}

	/**
	 * Stored under a record named by `kind`, with the same keys that `load` reads.
	 */
	public final void save() {
		try {
			SaveStore st = new SaveStore();
			st.open(kind + "");
			st.write("exp", "" + exp);
			st.write("level", "" + level);
			st.close();
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	public final void setTile(byte value) {
		battle.overlayTiles[row * battle.mapWidth + col] = value;
	}

	/**
	 * Takes a 1-based level, clamps the index at 0, and resets hp, `maxHp`, energy and attack to
	 * the table values for that level. Exceptions are swallowed, and the unit then keeps whatever
	 * fields were already set.
	 */
	public final void setLevel(byte level_) {
		try {
			byte lv = (byte) (level_ - 1);
			lv = (lv < 0) ? 0 : lv;
			hp = hpTable[kind][lv];
			energy = energyTable[kind][lv];
			attack = attackTable[kind][lv];
			maxHp = hp;
			level = lv;
			updateSkillStatus();
		} catch (Exception ee) {
		}
	}

	public final void setLevel(byte lv, boolean readsEvents) {
		this.readsEvents = readsEvents;
		setLevel(lv);
	}

	// 记下脚下原有的格子值并占用当前格
	public final void occupyTile(byte unitIndex) {
		// When the cell already holds another entry, that unit becomes `battle.selector`, with an
		// offset of +5 or -5 depending on whether the facing direction is 0/1 or 2/3. When the
		// cell is free, the selector is cleared.
		tileBak = battle.overlayTiles[row * battle.mapWidth + col];
		if (tileBak != -128) {
			battle.selector = (BattleUnit) TileMap.roleRegistry.get(tileBak + "");
			battle.selectionCol = (byte) col;
			battle.selectionRow = (byte) row;
			battle.selectionOffsetX = direction == 0 || direction == 1 ? (byte) 5 : (byte) -5;
			battle.selectionOffsetY = -3;
		} else {
			battle.selector = null;
		}
		battle.overlayTiles[row * battle.mapWidth + col] = unitIndex;
	}

	public final void setDirection(byte d) {
		lastDirection = d;
		direction = d;
	}

	/**
	 * Magic doubles the amount and plays the skill animation (`actionState` 7). A plain strike
	 * uses `actionState` 4, which delivers `damagePending` to the target on tick 1.
	 */
	public final void strike(boolean isMagic, BattleUnit target, int amount) {
		this.target = target;
		damagePending = isMagic ? amount * 2 : amount;
		isBusy = true;
		actionState = isMagic ? (byte) 7 : (byte) 4;
		mod = 2;
		actionTick = 0;
	}

	/**
	 * Movement then runs in `followPath` from `update` until the path empties.
	 */
	public final void setPath(Vector path) {
		this.path = path;
		mod = 2;
		actionState = 2;
		isMoving = true;
		stepIndex = 0;
	}

	public final void moveFail() {
		mod = 0;
	}

	public final void clearMode() {
		mod = 0;
	}
}
