/*
 * Tracks 20 achievements as flags worked out from player statistics, and draws them as a list with
 * a detail box. unlockAll clears every flag and then runs each check, so the flags follow only the
 * current statistics and can turn off again if those drop. The checks read static PlayerRole
 * counters and the given player's garden ownership and inventory. drawList reads the flags, names
 * and conditions by the same index.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 20 achievements. Index i in unlocked, conditions (the text shown in the detail box) and
 * names (the short name shown in the list) all refer to the same entry.
 */
public class Achievements {
    public static final String[] conditions = {
        "收获一个植物",
        "收获十个植物",
        "收获一百个植物",
        "收获一千个植物",
        "收获一个完美植物",
        "收获一百个完美植物",
        "拥有神秘暗室",
        "拥有许愿水池",
        "集齐阳光花园中的所有植物",
        "集齐神秘暗室中的所有植物",
        "集齐许愿水池的所有植物",
        "累计捐款一万金币",
        "累计捐款五万金币",
        "捐款后得到一件宝贝",
        "捐款后得到所有的宝贝",
        "最大金币数到达一千",
        "最大金币数到达一万",
        "最大金币数到达十万",
        "最大金币数到达九十万",
        "种下一百个扭蛋种子",
    };

    public static final String[] names = {
        "农夫学徒",
        "兼职农夫",
        "转正农夫",
        "超级农夫",
        "精心培养",
        "尽善尽美",
        "我有暗室",
        "我有水塘",
        "阳光普照",
        "我爱黑天",
        "水上乐园",
        "善良的心",
        "慈善家",
        "好人好报",
        "收藏家",
        "小有成就",
        "我，有钱人",
        "富翁",
        "超级富翁",
        "扭蛋大亨"
    };

    /**
     * Indexed 0–19 in step with names and conditions; every entry is false until unlockAll has
     * run.
     */
    static boolean[] unlocked = new boolean[20];

    /**
     * clearUnlocks must come first because each check only ever sets flags to true; without it,
     * flags from an earlier call would stay set.
     */
    public static void unlockAll(PlayerRole player) {
    	clearUnlocks();
    	checkHarvests(PlayerRole.harvestCount, PlayerRole.perfectHarvestCount);
    	checkGardens(player);
    	checkCollections(player);
    	checkDonations();
    	checkTreasures(player);
    	checkCoinTotals();
    	checkRandomSeeds();
    }

    /**
     * Thresholds are nested, so each tier implies the lower ones; harvestCount 150, for example,
     * unlocks 0, 1 and 2.
     */
    private static void checkHarvests(int harvestCount, int perfectHarvestCount) {
    	if (harvestCount >= 1) {
    		unlocked[0] = true;
	    	if (harvestCount >= 10) {
	    		unlocked[1] = true;
		    	if (harvestCount >= 100) {
		    		unlocked[2] = true;
			    	if (harvestCount >= 1000) {
			    		unlocked[3] = true;
			    	}
		    	}
	    	}
    	}
    	
    	if (perfectHarvestCount >= 1) {
    		unlocked[4] = true;
    		if (perfectHarvestCount >= 100) {
    			unlocked[5] = true;
    		}
    	}
    }

    private static void checkGardens(PlayerRole player) {
		if (player.isDarkRoomOwned()) {
			unlocked[6] = true;
		}
		
		if (player.isPondOwned()) {
			unlocked[7] = true;
		}
    }

    private static void checkCollections(PlayerRole player) {
		// Inventory row i unlocks achievement 8 + i, for rows 0, 1 and 2.
		if (player.inventory.isRowFull(0)) {
			unlocked[8] = true;
		}
		
		if (player.inventory.isRowFull(1)) {
			unlocked[9] = true;
		}
		
		if (player.inventory.isRowFull(2)) {
			unlocked[10] = true;
		}
    }
    
    private static void checkDonations() {
		if (PlayerRole.totalDonation >= 10000) {
			unlocked[11] = true;
			if (PlayerRole.totalDonation >= 50000) {
				unlocked[12] = true;
			}
		}
    }
    
    private static void checkTreasures(PlayerRole player) {
		// Achievement 13 needs at least one reward and 14 needs exactly 4, so a count above 4
		// unlocks only 13.
		int rewardCount = player.inventory.countRewards();
		if (rewardCount > 0) {
			unlocked[13] = true;
			if (rewardCount == 4) {
				unlocked[14] = true;
			}
		}
    }
    
    private static void checkCoinTotals() {
		if (PlayerRole.maxCoins >= 1000) {
			unlocked[15] = true;
			if (PlayerRole.maxCoins >= 10000) {
				unlocked[16] = true;
				if (PlayerRole.maxCoins >= 100000) {
					unlocked[17] = true;
					// Max coins of 900000 or more unlock 15, 16, 17 and 18 together.
					if (PlayerRole.maxCoins >= 900000) {
						unlocked[18] = true;
					}
				}
			}
		}
    }
    
    private static void checkRandomSeeds() {
		if (PlayerRole.randomSeedsBought >= 100) {
			unlocked[19] = true;
		}
    }

    private static void clearUnlocks() {
    	for (int i = 0; i < 20; ++i) {
    		unlocked[i] = false;
    	}
    }

    private Achievements() {
    }

    /**
     * Rows fromIndex to toIndex - 1 are drawn, row i at y + (i - fromIndex) × rowHeight.
     * selectedIndex indexes unlocked and names directly, so it must lie in 0–19.
     */
    public static void drawList(Graphics g, int x, int y, int fromIndex, int toIndex, int rowHeight, int selectedIndex) {
        g.setColor(0xD7707A);
        // The highlight width follows the shown text: the name's length in characters when
        // unlocked, or 3 characters for the placeholder; 农夫学徒, for example, gives 4 × charWidth.
        int w = unlocked[selectedIndex] ? names[selectedIndex].length() * GameConstants.charWidth : 3 * GameConstants.charWidth;
        g.fillRoundRect(x - 1, y + (selectedIndex - fromIndex) * rowHeight - 1, w, GameConstants.lineHeight, 4, 4);

        for (int i = fromIndex; i < toIndex; ++i) {
            if (unlocked[i]) {
                Tools.drawOutlinedString(g, names[i], x, y + (i - fromIndex) * rowHeight, 0x72B3D5, 0, (byte) 2, 0);
            } else {
                Tools.drawOutlinedString(g, "未开启", x, y + (i - fromIndex) * rowHeight, -1, 0, (byte) 2, 0);
            }
        }

        // The detail box sits right of the list, leaving room for 5 characters plus 10 pixels.
        int descRightX = x + (10 + 5 * GameConstants.charWidth);
        for (int i = fromIndex; i < toIndex; ++i) {
            if (i == selectedIndex) {
                g.setColor(0xE8D29D);
                g.fillRoundRect(descRightX, y + (i - fromIndex) * rowHeight, 80, 80, 8, 8);
                g.setColor(0x68401D);
                g.drawRoundRect(descRightX, y + (i - fromIndex) * rowHeight, 80, 80, 8, 8);
                // 80 / charWidth is how many characters fit on one line of the 80-pixel box, which
                // is aligned with the selected row.
                Tools.drawWrappedText(g, conditions[i], 80 / GameConstants.charWidth, descRightX + 2, y + 1 + (i - fromIndex) * rowHeight, 0x950D3D);
            }
        }
    }
}
