/*
 * Boots a fresh game for each test through the Game helpers, then drives it by key presses and by
 * setting or calling game members through reflection. It checks the side paths of harvesting, the
 * seed shop, sabotage, the tower-defence result, the clock and the market. The coin checks assume
 * play() leaves 500 coins: a 60-coin random seed leaves 440 and a 100-coin win makes 600.
 */
package farmtest;

import static farmtest.Game.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** Branches and error paths of the farm, the market, the tower defence and the clock. */
public class BranchesTest {

    /**
     * Counts the filled plots of the first garden; sabotage and damage clear a random number of
     * plots, so the tests check a range of this count.
     */
    private static int occupied(Object scene) {
        int n = 0;
        for (Object plot : (Object[]) get(scene, "plotsA")) {
            n += plot == null ? 0 : 1;
        }
        return n;
    }

    @Test
    public void unripeHarvestAsksFirstAndConfirmGivesAPoorPlant() {
        Object scene = play();
        call(scene, "plantSeed", 2);
        // K0 on a plant that is not ripe opens a question instead of harvesting.
        key(K0);
        assertTrue((Boolean) get(scene, "notRipeDialog"));
        key(RIGHT_SOFT);
        assertFalse((Boolean) get(scene, "notRipeDialog"));
        assertNotNull(plot(scene, 0));
        key(K0);
        key(SELECT);
        await("the harvest", () -> plot(scene, 0) == null);
        assertEquals("收获一颗劣质植物", message());
        // The unripe harvest enters the bag as kind 30, the kind RulesTest also expects for a
        // demoted plant.
        assertTrue((Boolean) call(bag(), "hasItem", 0, 30));
    }

    @Test
    public void seedShopRefusesAFullGardenAndTooFewCoinsAndCountsRandomSeeds() {
        Object scene = play();
        menuRow(0);
        // Six downs reach the random-seed row, as randomSeedsBought counting one purchase
        // confirms.
        for (int i = 0; i < 6; i++) {
            key(DOWN);
        }
        key(SELECT);
        key(SELECT);
        assertEquals(440, coins());
        assertEquals(1, num("PlayerRole", "randomSeedsBought"));
        assertTrue(num(plot(scene, 0), "kind") < 10);
        dismiss();
        for (int i = 1; i < 9; i++) {
            call(scene, "plantSeed", 0);
        }
        key(SELECT);
        key(SELECT);
        assertEquals("已经种满植物了哦，不能再种下新的植物了！", message());
        assertEquals(440, coins());
        dismiss();
        // Leaves 40 coins, below the 60 the random seed cost.
        call(bag(), "addCoins", -400);
        key(SELECT);
        assertEquals("金币不足", message());
        assertFalse((Boolean) get(scene, "buyConfirm"));
    }

    @Test
    public void sabotageOfAGardenNotOnScreenClearsItsPlotsAtOnce() {
        Object scene = play();
        for (int i = 0; i < 5; i++) {
            call(scene, "plantSeed", 0);
        }
        set(time(), "days", 1);
        // Day 1, set above, is a market day, so this row opens the market.
        menuRow(4);
        await("the market", () -> !loading());
        set("GameScene", "introPending", false);
        call(scene, "setState", 0);
        set(time(), "days", 2);
        awaitSabotage(scene);
        assertEquals("阳光花园遭到了破坏，去看看吧！", message());
        assertTrue(occupied(scene) < 5 && occupied(scene) >= 2);
        // The player stays in the market: no tower defence starts, unlike job20 where the garden
        // is on screen.
        assertEquals(3, sceneState());
        assertEquals(4, num(scene, "sceneId"));
    }

    @Test
    public void towerDefenceResultPaysOrClearsPlotsByDamage() {
        Object scene = play();
        for (int i = 0; i < 8; i++) {
            call(scene, "plantSeed", 0);
        }
        Object td = make("GameData");
        set(td, "gameOver", true);
        set("GameData", "damage", 0);
        call(td, "applyResult");
        // Damage 0 wins: 100 coins and no plot lost.
        assertEquals("游戏胜利！给予100金币", message());
        assertEquals(600, coins());
        assertEquals(8, occupied(scene));
        call(get("MainCanvas", "messageBox"), "clear");
        set("GameData", "damage", 15);
        call(td, "applyResult");
        assertEquals("敌人入侵，菜地遭到中度破坏！", message());
        // Damage 15 leaves between three and five of the eight plants.
        assertTrue(occupied(scene) >= 3 && occupied(scene) <= 5);
        call(get("MainCanvas", "messageBox"), "clear");
        // Empties all nine plots, so damage 20 meets a garden with nothing to destroy.
        call(scene, "clearPlots", 0, 9);
        set("GameData", "damage", 20);
        call(td, "applyResult");
        assertEquals("你这个懒家伙，居然没有植物！", message());
    }

    @Test
    public void clockStopsWhileAMessageShowsAndRunsInPlay() {
        play();
        call("MainCanvas", "showMessage", "x");
        // The step count is read while the message shows; it must not move in three seconds.
        int steps = num("GameTime", "timeOfDay");
        sleep(3000);
        assertEquals(steps, num("GameTime", "timeOfDay"));
        call(get("MainCanvas", "messageBox"), "clear");
        await("a step", () -> num("GameTime", "timeOfDay") > steps);
    }

    @Test
    public void marketDecorationTakeDownAndSettleWithoutBuyer() {
        Object scene = play();
        set(time(), "days", 4);
        menuRow(4);
        await("the market", () -> !loading());
        set("GameScene", "introPending", false);
        call(scene, "setState", 0);
        key(K9);
        assertEquals("有人购买才能结账", message());
        dismiss();
        Object item = make("Plant2", 6, 3, 2);
        call(item, "loadAnimation");
        ((Object[]) get(scene, "shelves"))[0] = item;
        key(K3);
        await("the decorations", () -> num(scene, "state") == 9);
        key(DOWN);
        key(SELECT);
        // The decoration costs 10 coins, taking 500 to 490, and is recorded as 4 for shelf 0.
        key(SELECT);
        assertEquals(490, coins());
        assertEquals(4, ((int[]) get(scene, "shelfDecorations"))[0]);
        key(K0);
        assertTrue((Boolean) get(scene, "removeConfirm"));
        key(SELECT);
        await("the take-down", () -> message() != null);
        assertEquals("下架成功", message());
        // Taking the plant down costs 5 coins and returns it to the bag as the last item, with
        // count 3.
        assertEquals(485, coins());
        assertNull(((Object[]) get(scene, "shelves"))[0]);
        Vector<?> items = (Vector<?>) get(bag(), "items");
        assertEquals(3, (int) (Integer) call(items.lastElement(), "getCount"));
    }
}
