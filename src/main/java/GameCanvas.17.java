import javax.microedition.lcdui.Canvas;

/**
 * Main canvas holding party, bag, gold, equipment and task state; item and task effects are
 * applied here.
 */
class GameCanvas extends Canvas implements Runnable {	//游戏主画布类

	int counter;
	Sprite sprite;
	boolean canExchange;
	int height;
	FightCharactor hero;
	FightCharactor heroB;
	int tick;
	int step;
	int activeHeroIndex;
	boolean redraw;
	short[][] bagItems;	//背包：[0] 物品编号，[1] 数量
	String[] itemNames;
	int gold;
	int[][] equipSlots;	//武器：[0] 物品编号，[1] 等级，[2] 等级名索引
	int[] accessories;
	boolean isSubmitted;
	String[] itemTypes;
	int actorIndex;
	Actor hero2;
	Actor partner;
	short[][] dialogs2;
	short[][] doorMap;
	//物品列表：[0] 种类，[1]~[3] 参数，[5] 价格
	short[][] itemTable;
	//事件列表：[0] 任务编号，[1] 完成标记
	int[][] necessaryEvents;
	int activeTask;
	int gameState;
	boolean exitRequested;
	boolean running;

	/**
	 * Marks task br done once (only if its flag is still 0), grants the items listed in doorMap
	 * under dialogs2[3][br] and consumes those under dialogs2[4][br]; a failing grant or use is
	 * logged and the loop goes on. activeTask is always reset, even when br is not in the list.
	 */
	void finishTask(int br) {
		if (br == -1 || flagTable == null)
			return;
		for (int i = 0; i < flagTable[0].length; i++) {
			if (flagTable[0][i] == br && flagTable[1][i] == 0) {
				flagTable[1][i] = 1;
				// -1 in dialogs2[3] or dialogs2[4] means the task has no reward list or no cost
				// list.
				if (dialogs2[3][br] != -1) {
					for (int j = 0; j < doorMap[dialogs2[3][br]].length; j++) {
						try {
							acquireItem(doorMap[dialogs2[3][br]][j], 2);
						}
						catch (Exception e) {
							System.out.println("task_finish_value_addItem");
						}
					}
				}
				if (dialogs2[4][br] != -1) {
					for (int j = 0; j < doorMap[dialogs2[4][br]].length; j++) {
						try {
							useItem(doorMap[dialogs2[4][br]][j], 2);
						}
						catch (Exception e) {
							System.out.println("task_finish_value_useItem");
						}
					}
				}
			}
		}
		// Task 8 also moves to scene 48, whether or not it was already finished.
		if (br == 8) {

			enterScene(48);
		}
		activeTask = -1;
	}

	/**
	 * a2 == 1 buys (checks and takes the price), a2 == 2 is a gift shown with a message, other
	 * values just add the item silently. Ids above itemNames.length are money, not items.
	 */
	void acquireItem(int a1, int a2) {
		if (a1 > itemNames.length) {
			// Money id is amount + 1000, e.g. 1250 adds 250 gold, provided 1250 exceeds
			// itemNames.length.
			gold += a1 - 1000;
			if (a2 == 2)
				showStatus("得到# " + (a1 - 1000) + " #钱", 1, 17, false);
			return;
		}
		// An id equal to itemNames.length, or negative, is ignored.
		if (a1 == itemNames.length || a1 < 0)
			return;
		if (a2 == 1) {
			// Kind 0 cannot be bought; it returns before touching gold.
			if (itemTable[a1][0] == 0)
				return;
			if (gold < itemTable[a1][5]) {
				isSubmitted = true;
				showStatus("金钱不足", 1, 17, true);
				return;
			}
			showStatus("购买#【" + itemNames[a1] + "】/#花费#" + itemTable[a1][5]
					+ "#钱", 1, 17, true);
			gold -= itemTable[a1][5];
		}
		if (a2 == 2) {
			if (itemTable[a1][0] == 2) {
				showStatus("得到书籍 /#【" + itemNames[a1] + "】#", 1, 17, false);
			}
			else {
				showStatus("得到 #" + itemNames[a1] + "#", 1, 17, false);
				if (itemTable[a1][0] == 3) {
					if (a1 < 19) {
						showStatus("遇到及时战斗敌人按 #0#键可释放必杀", 1, 17, false);
					}
					else {
						showStatus("遇到回合战斗敌人#使用宝石#可释放合体必杀", 1, 17,
								false);
					}
				}
			}
			// A gifted 35 or 36 goes straight into slot 0 or 1 if that slot is empty and never
			// reaches the bag.
			if (a1 == 35) {
				if (equipSlots[0][0] == -1) {
					equipSlots[0][0] = a1;
					return;
				}
			}
			else if (a1 == 36) {
				if (equipSlots[0][1] == -1) {
					equipSlots[0][1] = a1;
					return;
				}
			}
		}
		// The bag is null when empty; the first item creates a one-column table.
		if (bagItems == null) {
			bagItems = new short[2][1];
			bagItems[0][0] = (short) a1;
			bagItems[1][0] = 1;
			resolveBossIndex();
			return;
		}
		// An id already in the bag only raises its count, so each id has at most one column.
		for (int i = 0; i < bagItems[0].length; i++) {
			if (bagItems[0][i] == a1) {
				bagItems[1][i]++;
				resolveBossIndex();
				return;
			}
		}
		short a[][];
		// Grow by one column, copying ids and counts in step so the two rows stay the same length.
		a = new short[2][bagItems[0].length + 1];
		System.arraycopy(bagItems[0], 0, a[0], 0, bagItems[0].length);
		System.arraycopy(bagItems[1], 0, a[1], 0, bagItems[1].length);
		a[0][bagItems[0].length] = (short) a1;
		a[1][bagItems[1].length] = 1;
		bagItems[0] = a[0];
		bagItems[1] = a[1];
		
		resolveBossIndex();
	}

	/**
	 * a2 == 0 uses or equips from the bag, a2 == 1 exchanges (canExchange) or sells for half
	 * price, and other values only remove one. Does nothing unless a1 is a valid id present in the
	 * bag.
	 */
	void useItem(int a1, int a2) {
		if (a1 >= itemNames.length || bagItems == null || a1 < 0)
			return;
		int bagIndex = -1;
		for (int i = 0; i < bagItems[0].length; i++) {
			if (bagItems[0][i] == a1) {
				bagIndex = i;
				break;
			}
		}
		if (bagIndex == -1)
			return;
		FightCharactor t = null;
		Actor tc = null;
		// In state 10 effects apply to the fighting character t; elsewhere to the field actor tc.
		// Only the matching one is non-null.
		if (gameState == 10) {
			if (activeHeroIndex == 0) {
				t = hero;
			}
			else {
				t = heroB;
			}
		}
		else {
			if (actorIndex == 0) {
				tc = hero2;
			}
			else {
				tc = partner;
			}
		}
		// 为 false 时不从背包中扣除该物品（换装时）
		boolean b = true;
		if (a2 == 0) {
			int tmpQueue = 0;
			if (itemTable[a1][0] == 11) {
				showStatus("把【" + itemNames[a1] + "】献给镇上的女村民，可增加"
						+ itemTable[a1][1] + "点信任值", 1, 17, true);
				return;
			}
			else if (itemTable[a1][0] == 3) {
				// In state 7 only 17 and 18 pass on to be consumed; in state 10 any kind-3 item
				// starts a fight and is consumed; elsewhere it only shows a hint and is kept.
				if (gameState == 7) {
					if (a1 != 17 && a1 != 18) {
						return;
					}
				}
				else if (gameState == 10) {
					initFight();
				}
				else {
					if (a1 == 17 || a1 == 18) {
						showStatus("及时战斗时，使用【" + itemNames[a1] + "】可释放合体必杀", 1, 17,
								true);
					}
					else {
						showStatus("拥有【" + itemNames[a1] + "】及时战斗时，按0键可释放必杀", 1,
								17, true);
					}
					return;
				}
			}
			else if (itemTable[a1][0] < 3) {
				return;
			}
			else if (itemTable[a1][0] == 4) {
				if (gameState == 10) {
					if (itemTable[a1][1] == 1) {
						// Gain is a percentage of the maximum with a flat floor, then capped:
						// maxTimer 400, 10%, floor 50 gives 50.
						int tmp = t.maxTimer * itemTable[a1][2] / 100;
						if (tmp < itemTable[a1][3]) {
							tmp = itemTable[a1][3];
						}
						t.timer += tmp;
						if (t.timer > t.maxTimer)
							t.timer = t.maxTimer;
						t.damage = tmp;
						prepareSkill(17, t, 2);
						t.showTimer = 0;

					}
					else if (itemTable[a1][1] == 2) {
						int tmp = t.intervalTicks * itemTable[a1][2] / 100;
						if (tmp < itemTable[a1][3]) {
							tmp = itemTable[a1][3];
						}
						t.animIndex += tmp;
						if (t.animIndex > t.intervalTicks)
							t.animIndex = t.intervalTicks;
						t.mpDamage = -tmp;
						prepareSkill(18, t, 2);
						t.showTimer = 0;

					}
					else if (itemTable[a1][1] == 3) {
						int tmp;
						// Party-wide items skip a fighter whose timer is 0; heroB is covered only
						// when exitRequested is set.
						if (hero.timer > 0) {
							tmp = hero.maxTimer * itemTable[a1][2] / 100;
							if (tmp < itemTable[a1][3]) {
								tmp = itemTable[a1][3];
							}
							hero.timer += tmp;
							if (hero.timer > hero.maxTimer)
								hero.timer = hero.maxTimer;
							hero.damage = tmp;
							prepareSkill(17, hero, 2);
							hero.showTimer = 0;
						}
						if (exitRequested && heroB.timer > 0) {
							tmp = heroB.maxTimer * itemTable[a1][2] / 100;
							if (tmp < itemTable[a1][3]) {
								tmp = itemTable[a1][3];
							}
							heroB.timer += tmp;
							if (heroB.timer > heroB.maxTimer)
								heroB.timer = heroB.maxTimer;
							heroB.damage = tmp;
							prepareSkill(17, heroB, 2);
							heroB.showTimer = 0;
						}
					}
					else if (itemTable[a1][1] == 4) {
						int tmp;
						if (hero.timer > 0) {
							tmp = hero.intervalTicks * itemTable[a1][2] / 100;
							if (tmp < itemTable[a1][3]) {
								tmp = itemTable[a1][3];
							}
							hero.animIndex += tmp;
							if (hero.animIndex > hero.intervalTicks)
								hero.animIndex = hero.intervalTicks;
							hero.mpDamage = -tmp;
							prepareSkill(18, hero, 2);
							hero.showTimer = 0;
						}
						if (exitRequested && heroB.timer > 0) {
							tmp = heroB.intervalTicks * itemTable[a1][2] / 100;
							if (tmp < itemTable[a1][3]) {
								tmp = itemTable[a1][3];
							}
							heroB.animIndex += tmp;
							if (heroB.animIndex > heroB.intervalTicks)
								heroB.animIndex = heroB.intervalTicks;
							heroB.mpDamage = -tmp;
							prepareSkill(18, heroB, 2);
							heroB.showTimer = 0;
						}
					}
					else if (itemTable[a1][1] == 5) {
						int tmp = t.maxTimer;
						t.timer = t.maxTimer;
						t.damage = tmp;
						prepareSkill(17, t, 2);
						t.showTimer = 0;
						// Full restore: both bars set to their maxima.
						tmp = t.intervalTicks;
						t.animIndex = t.intervalTicks;
						t.mpDamage = tmp;
						t.setFrame(0);
					}
				}
				else if (itemTable[a1][1] == 1) {
					int tmp = tc.maxHp * itemTable[a1][2] / 100;
					if (tmp < itemTable[a1][3]) {
						tmp = itemTable[a1][3];
					}
					tc.hp += tmp;
					if (tc.hp > tc.maxHp)
						tc.hp = tc.maxHp;
					if (actorIndex == 0)
						showStatus("吴邪使用【" + itemNames[a1] + "】/生命值增至"
								+ tc.hp, 1, 17, true);
					else
						showStatus("小胖使用【" + itemNames[a1] + "】/生命值增至" + tc.hp, 1,
								17, true);
				}
				else if (itemTable[a1][1] == 2) {
					int tmp = tc.maxMp * itemTable[a1][2] / 100;
					if (tmp < itemTable[a1][3]) {
						tmp = itemTable[a1][3];
					}
					tc.mp += tmp;
					if (tc.mp > tc.maxMp)
						tc.mp = tc.maxMp;
					if (actorIndex == 0)
						showStatus("吴邪使用【" + itemNames[a1] + "】/内力值增至"
								+ tc.mp, 1, 17, true);
					else
						showStatus("小胖使用【" + itemNames[a1] + "】/内力值增至" + tc.mp, 1,
								17, true);
				}
				else if (itemTable[a1][1] == 3) {
					int tmp = hero2.maxHp * itemTable[a1][2] / 100;
					if (tmp < itemTable[a1][3]) {
						tmp = itemTable[a1][3];
					}
					hero2.hp += tmp;
					if (hero2.hp > hero2.maxHp)
						hero2.hp = hero2.maxHp;
					showStatus("使用【" + itemNames[a1] + "】/吴邪生命值增至"
							+ hero2.hp, 1, 17, true);
					if (exitRequested) {
						tmp = partner.maxHp * itemTable[a1][2] / 100;
						if (tmp < itemTable[a1][3]) {
							tmp = itemTable[a1][3];
						}
						partner.hp += tmp;
						if (partner.hp > partner.maxHp)
							partner.hp = partner.maxHp;
						showStatus("小胖生命值增至" + partner.hp, 1, 17, true);
					}
				}
				else if (itemTable[a1][1] == 4) {
					int tmp = hero2.maxMp * itemTable[a1][2] / 100;
					if (tmp < itemTable[a1][3]) {
						tmp = itemTable[a1][3];
					}
					hero2.mp += tmp;
					if (hero2.mp > hero2.maxMp)
						hero2.mp = hero2.maxMp;
					showStatus("使用【" + itemNames[a1] + "】/吴邪内力值增至"
							+ hero2.mp, 1, 17, true);
					if (exitRequested) {
						tmp = partner.maxMp * itemTable[a1][2] / 100;
						if (tmp < itemTable[a1][3]) {
							tmp = itemTable[a1][3];
						}
						partner.mp += tmp;
						if (partner.mp > partner.maxMp)
							partner.mp = partner.maxMp;
						showStatus("小胖内力值增至" + partner.mp, 1, 17, true);
					}
				}
				else if (itemTable[a1][1] == 5) {
					tc.hp = tc.maxHp;
					tc.mp = tc.maxMp;
					if (actorIndex == 0)
						showStatus("吴邪使用【" + itemNames[a1] + "】/生命值、内力值加满",
								1, 17, true);
					else
						showStatus("小胖使用【" + itemNames[a1] + "】/生命值、内力值加满", 1,
								17, true);
				}

			}
			else if (itemTable[a1][0] == 5) {
				if (gameState == 10) {
					int tmp = t.maxTimer * itemTable[a1][1] / 100;
					t.timer += tmp;
					if (t.timer > t.maxTimer)
						t.timer = t.maxTimer;
					t.damage = tmp;
					prepareSkill(17, t, 2);
					t.showTimer = 0;
					tmp = t.intervalTicks * itemTable[a1][2] / 100;
					t.animIndex += tmp;
					if (t.animIndex > t.intervalTicks)
						t.animIndex = t.intervalTicks;
					t.mpDamage = tmp;
					t.setFrame(0);
				}
				else {
					int tmp = tc.maxHp * itemTable[a1][1] / 100;
					tc.hp += tmp;
					if (tc.hp > tc.maxHp)
						tc.hp = tc.maxHp;
					tmp = tc.maxMp * itemTable[a1][2] / 100;
					tc.mp += tmp;
					if (tc.mp > tc.maxMp)
						tc.mp = tc.maxMp;
					if (actorIndex == 0)
						showStatus("吴邪使用【" + itemNames[a1] + "】/生命值增至" + tc.hp
								+ "/内力值增至" + tc.mp, 1, 17, true);
					else
						showStatus("小胖使用【" + itemNames[a1] + "】/生命值增至" + tc.hp
								+ "/内力值增至" + tc.mp, 1, 17, true);
				}
			}
			else if (itemTable[a1][0] == 6) {
				// 35 can only go to actorIndex 0 and 36 only to 1; the wrong holder gets a message
				// and nothing changes.
				if (a1 == 35) {
					if (actorIndex == 1) {
						showStatus("【玄木神刀】/[吴邪专用]", 1, 17, true);
						return;
					}
				}
				else if (a1 == 36) {
					if (actorIndex == 0) {
						showStatus("【镏银三节棍】/[小胖专用]", 1, 17, true);
						return;
					}
				}
				// Swapping returns the old piece to the bag. If the bag holds a single column of
				// the new id, that column is reused for the old one; otherwise one is taken off
				// and the old piece added. Either way b is cleared so the final pass does not take
				// another.
				int i = equipSlots[0][actorIndex];
				equipSlots[0][actorIndex] = a1;
				if (i != -1) {
					boolean notEmpty = false;
					for (int k = 0; k < bagItems[0].length; k++) {
						if (bagItems[0][k] == a1) {
							notEmpty = true;
							break;
						}
					}
					if (!notEmpty) {
						bagItems[0][bagIndex] = (short) i;
					}
					else {
						bagItems[1][bagIndex]--;
						acquireItem(i, 0);
					}
					b = false;
				}
			}
			else if (itemTable[a1][0] == 7) {
				int i = accessories[actorIndex];
				accessories[actorIndex] = a1;
				if (i != -1) {
					boolean notEmpty = false;
					for (int k = 0; k < bagItems[0].length; k++) {
						if (bagItems[0][k] == a1)
							notEmpty = true;
					}
					if (!notEmpty) {
						bagItems[0][bagIndex] = (short) i;
					}
					else {
						bagItems[1][bagIndex]--;
						acquireItem(i, 0);
					}
					b = false;
					if (actorIndex == 0)
						showStatus("吴邪卸下【" + itemNames[i] + "】/装备【" + itemNames[a1]
								+ "】", 1, 17, true);
					else
						showStatus("小胖卸下【" + itemNames[i] + "】/装备【" + itemNames[a1]
								+ "】", 1, 17, true);
				}
				else {
					if (actorIndex == 0)
						showStatus("吴邪装备【" + itemNames[a1] + "】", 1, 17, true);
					else
						showStatus("小胖装备【" + itemNames[a1] + "】", 1, 17, true);
				}
			}
			else if (itemTable[a1][0] == 8) {
				if (equipSlots[0][actorIndex] == -1) {
					if (actorIndex == 0)
						showStatus("吴邪未装备武器/无法升级！", 1, 17, true);
					else
						showStatus("小胖未装备武器/无法升级！", 1, 17, true);

					return;
				}
				// An upgrade item below or equal to the current level is refused and not used up.
				if (equipSlots[1][actorIndex] >= itemTable[a1][1]) {
					if (actorIndex == 0)
						showStatus("【玄木神刀】已升至/【玄木神刀·"
								+ qualityNames[equipSlots[2][actorIndex]]
								+ "】/无需使用【" + itemNames[a1] + "】", 1, 17, true);
					else
						showStatus("【镏银三节棍】已升至/【镏银三节棍·"
								+ qualityNames[equipSlots[2][actorIndex]]
								+ "】/无需使用【" + itemNames[a1] + "】", 1, 17, true);
					return;
				}
				equipSlots[1][actorIndex] = itemTable[a1][1];
				// The level name index follows the item id: item 40 gives 1, item 42 gives 3.
				equipSlots[2][actorIndex] = a1 - 40 + 1;
				if (actorIndex == 0)
					showStatus("【玄木神刀】/成功升级至/【玄木神刀·"
							+ qualityNames[equipSlots[2][actorIndex]] + "】",
							1, 17, true);
				else
					showStatus("【镏银三节棍】/成功升级至/【镏银三节棍·"
							+ qualityNames[equipSlots[2][actorIndex]] + "】",
							1, 17, true);
			}
		}
		else if (a2 == 1) {
			if (itemTable[a1][0] == 0) {
				return;
			}
			if (canExchange) {
				showStatus("使用#【" + itemNames[a1] + "】#/换得#【"
						+ itemNames[itemTable[a1][1]] + "】#", 1, 17, true);
				acquireItem(itemTable[a1][1], 0);
			}
			else {
				showStatus("出售#【" + itemNames[a1] + "】#/获得#"
						+ (itemTable[a1][5] / 2) + "#钱", 1, 17, true);
				gold += itemTable[a1][5] / 2;
			}
		}
		// Take one of a1 when b is set, then rebuild the bag from the columns whose count is still
		// non-zero; an empty result becomes null.
		int remaindCount = 0;
		for (int i = 0; i < bagItems[0].length; i++) {
			if (bagItems[0][i] == a1) {
				if (b)
					bagItems[1][i]--;
			}
			if (bagItems[1][i] != 0) {
				remaindCount++;
			}
		}
		if (remaindCount == 0) {
			bagItems = null;
			return;
		}
		short a[][];
		a = new short[2][remaindCount];
		int l = 0;
		for (int i = 0; i < bagItems[0].length; i++) {
			if (bagItems[1][i] != 0) {
				a[0][l] = bagItems[0][i];
				a[1][l] = bagItems[1][i];
				l++;
			}
		}
		bagItems = a;
	}

}
