/*
 * Plays the side games and saving on a fresh game per test. It builds, upgrades and sells a tower
 * and loses the round, then shelves and sells a plant at the market. It also donates at the
 * reputation stage and saves, then continues.
 */
package farmtest;

import static farmtest.Game.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** Jobs 21 to 24: tower defence, market, reputation stage and saving. */
public class MinigameJobsTest {

    @Test
    public void job21TowerDefenceBuildUpgradeSellFireAndLeave() {
        Object scene = play();
        // A planted plot gives the lost round something to destroy.
        call(scene, "plantSeed", 0);
        call(canvas, "startTowerDefense", 0);
        Object td = get(canvas, "towerDefense");
        key(SELECT);
        key(SELECT);
        assertFalse((Boolean) get("GameScene", "towerTutorialPending"));
        key(SELECT);
        assertTrue((Boolean) get(td, "buildMode"));
        key(RIGHT);
        key(LEFT);
        // RIGHT then LEFT ends on the starting tile; building there leaves 180 gold.
        key(SELECT);
        assertEquals(180, num("GameData", "gold"));
        // SELECT on the new tower opens its menu; the next SELECT upgrades it to level 1 for 20
        // gold.
        key(SELECT);
        assertTrue((Boolean) get(td, "menuOpen"));
        key(SELECT);
        assertEquals(160, num("GameData", "gold"));
        Object tower = ((Vector<?>) get(td, "towers")).get(0);
        assertEquals(1, num(tower, "level"));
        key(RIGHT_SOFT);
        assertTrue((Boolean) get(td, "started"));
        await("a walker hit", () -> {
            Object[] walkers = (Object[]) get(td, "enemies");
            for (Object w : walkers) {
                if (num(w, "hp") < num(w, "maxHp")) {
                    return true;
                }
            }
            return false;
        });
        // Reopens the tower menu, moves down to sell and confirms, so no tower remains.
        key(SELECT);
        key(DOWN);
        key(SELECT);
        key(SELECT);
        assertTrue(((Vector<?>) get(td, "towers")).isEmpty());
        // Left soft and SELECT leave the round as a loss, which clears plot 0 before play returns
        // to the garden.
        key(LEFT_SOFT);
        key(SELECT);
        assertEquals("游戏失败，菜地遭到严重破坏！", message());
        assertNull(plot(scene, 0));
        await("the garden", () -> sceneState() == 3);
    }

    @Test
    public void job22MarketShelfCallOutAndSettleWithBuyer() {
        Object scene = play();
        // A kind-3 plant is put in the bag without the live-harvest message and counts (false), so
        // there is one to shelve.
        call(bag(), "addPlant", make("Plant2", 3, 1, 3), false);
        set(time(), "days", 1);
        menuRow(4);
        await("the market", () -> !loading());
        key(SELECT);
        key(SELECT);
        key(SELECT);
        assertEquals(0, num(scene, "state"));
        key(K1);
        await("the shelf list", () -> num(scene, "state") == 10);
        key(SELECT);
        // Picking the plant from the shelf list proposes 70 coins.
        assertEquals(70, num(scene, "askingPrice"));
        // Fifty downs lower the price; the settlement below shows it ends at 20, since 15 remain
        // after the 5-coin fee.
        for (int i = 0; i < 50; i++) {
            key(DOWN);
        }
        key(SELECT);
        Object item = ((Object[]) get(scene, "shelves"))[0];
        assertNotNull(get(item, "animation"));
        assertEquals("植物成功上架", message());
        dismiss();
        key(K7);
        await("the call-out", () -> ((int[]) get(scene, "shelfCallOuts"))[0] == 2);
        // Buyers can take longer than the default 30 s to reach the shelf.
        await("a buyer at the shelf", 90000, () -> num(scene, "state") == 12 && message() == null);
        key(SELECT);
        int coins = coins();
        // K9 settles: the 20-coin sale pays 15 after the fee and empties the shelf.
        key(K9);
        await("the settlement", () -> message() != null);
        assertEquals("扣除5金币手续费，共收入15", message());
        assertEquals(coins + 15, coins());
        assertNull(((Object[]) get(scene, "shelves"))[0]);
    }

    @Test
    public void job23ReputationStagePaysMovesBarsAndGivesTrophy() {
        Object scene = play();
        set(time(), "days", 6);
        set("GameTime", "timeOfDay", 98);
        stepTo(99);
        await("the stage", () -> num(scene, "sceneId") == 3 && !loading());
        key(SELECT);
        await("the choice", () -> num(scene, "stage") == 2);
        // SELECT opens the donation choice; UP and SELECT then pick a sum above the 500 coins
        // held.
        key(SELECT);
        key(UP);
        key(SELECT);
        assertEquals("金币不足", message());
        dismiss();
        call(bag(), "addCoins", 5000);
        key(UP);
        key(UP);
        // After 5000 more coins, two ups select the 3100-coin donation, which also adds to the
        // static totalDonation.
        key(SELECT);
        assertEquals(5500 - 3100, coins());
        assertEquals(3100, num("PlayerRole", "totalDonation"));
        await("the result", () -> num(scene, "stage") == 6);
        Object player = get(scene, "player");
        int value = (Integer) call(player, "getReputation");
        // In the result stage both bars show the final reputations of player and rival.
        assertEquals(value, num(scene, "playerBar"));
        assertEquals(num(scene, "rivalReputation"), num(scene, "rivalBar"));
        // Reputation 60 or more earns reward 2, and below it reward 1.
        assertTrue((Boolean) call(bag(), "hasReward", value >= 60 ? 2 : 1));
        dismiss();
        key(SELECT);
        await("the garden", () -> num(scene, "sceneId") == 0 && !loading());
        assertEquals(0, num(scene, "state"));
    }

    @Test
    public void job24SaveAndQuitThenContinueRestoresTheGame() {
        Object scene = play();
        call(scene, "plantSeed", 7);
        call(bag(), "addCoins", 1234);
        call(get(scene, "player"), "setDarkRoomOwned", true);
        ((Object[]) get(scene, "shelves"))[2] = make("Plant2", 4, 2, 1);
        call(((Object[]) get(scene, "shelves"))[2], "loadAnimation");
        set(time(), "days", 3);
        set("PlayerRole", "harvestCount", 12);
        int items = ((Vector<?>) get(bag(), "items")).size();
        menuRow(5);
        // UP wraps to the submenu's last row, save and quit; two SELECTs confirm.
        key(UP);
        key(SELECT);
        key(SELECT);
        Object menu = get(canvas, "menuScreen");
        await("the intro", () -> sceneState() == 2 && num(menu, "introPhase") == 1);
        set("PlayerRole", "harvestCount", 0);
        // harvestCount was zeroed above, so only the load can bring back 12.
        key(SELECT);
        await("the main menu", () -> num(menu, "state") == 1);
        key(DOWN);
        key(SELECT);
        await("the farm", () -> sceneState() == 3 && !loading());
        assertEquals(1734, coins());
        assertEquals(items, ((Vector<?>) get(bag(), "items")).size());
        assertTrue((Boolean) call(get(scene, "player"), "isDarkRoomOwned"));
        assertEquals(7, num(plot(scene, 0), "kind"));
        Object shelved = ((Object[]) get(scene, "shelves"))[2];
        assertEquals(4, (int) (Integer) call(shelved, "getKind"));
        assertNotNull(get(shelved, "animation"));
        assertEquals(3, (int) (Integer) call(time(), "getDays"));
        assertEquals(12, num("PlayerRole", "harvestCount"));
        assertEquals(0, num(scene, "sceneId"));
    }
}
