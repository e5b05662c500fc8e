/*
 * Plays the farm's core jobs by key presses on a fresh game each: the tutorial, a cure shortcut
 * aimed by the cursor, growth per clock step, and the seed and tool shops. stepTo moves the clock
 * one step at a time and waits for each step.
 */
package farmtest;

import static farmtest.Game.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 10 to 14: the farm tutorial, plots, growth and the shops. */
public class FarmJobsTest {

    @Test
    public void job10FarmTutorialTeachesEachShortcut() {
        Object scene = newGame();
        key(SELECT);
        Object plant = plot(scene, 0);
        assertNotNull(plant);
        key(SELECT);
        // By step 4 the tutorial plant has run dry, which K1 then cures.
        stepTo(4);
        assertEquals(0, num(plant, "health"));
        key(SELECT);
        key(K1);
        await("watering", () -> num(plant, "health") > 0);
        stepTo(8);
        key(SELECT);
        key(K3);
        await("fertilizing", () -> num(plant, "secondHealth") > 0);
        stepTo(12);
        // Steps 12 and 17 bring chill and poison; K7 clears the chill and K9 the poison.
        assertTrue((Boolean) get(plant, "isChilled"));
        key(SELECT);
        key(K7);
        await("the pesticide", () -> !(Boolean) get(plant, "isChilled"));
        stepTo(17);
        assertTrue((Boolean) get(plant, "isPoisoned"));
        key(SELECT);
        key(K9);
        await("the weeding", () -> !(Boolean) get(plant, "isPoisoned"));
        stepTo(22);
        assertTrue((Boolean) call(plant, "isDone"));
        assertEquals(20, num(scene, "tutorialStep"));
        key(SELECT);
        key(SELECT);
        key(K0);
        await("the harvest", () -> plot(scene, 0) == null);
        dismiss();
        stepTo(25);
        key(SELECT);
        key(SELECT);
        key(SELECT);
        // Three SELECTs finish the tutorial; state 0 is free play, and the harvest is in the bag
        // as kind 0.
        assertEquals(0, num(scene, "state"));
        assertTrue((Boolean) call(bag(), "hasItem", 0, 0));
    }

    @Test
    public void job11ShortcutSendsRoleToCurePlotUnderCursor() {
        Object scene = play();
        for (int i = 0; i < 3; i++) {
            call(scene, "plantSeed", 0);
        }
        key(RIGHT);
        key(RIGHT);
        key(RIGHT);
        // Three RIGHT presses end on column 2, the third plot, which K1 then targets.
        assertEquals(2, num(scene, "cursorX"));
        Object plant = plot(scene, 2);
        call(plant, "setHealth", 0);
        key(K1);
        // K1 first walks the role to x 162 beside the plot, then waters it.
        await("the role at the plot", () -> num(get(scene, "player"), "x") == 162);
        await("the watering", () -> num(plant, "health") > 0);
    }

    @Test
    public void job12PlantGrowsOneTickPerStepToRipe() {
        Object scene = play();
        call(scene, "plantSeed", 3);
        Object plant = plot(scene, 0);
        int ticks = num(plant, "ticks");
        stepTo(num("GameTime", "timeOfDay") + 1);
        assertEquals(ticks + 1, num(plant, "ticks"));
        // At 24 ticks, one more step makes 25, which moves kind 3 into stage 1 and gives it an
        // animation.
        call(plant, "setTicks", 24);
        stepTo(num("GameTime", "timeOfDay") + 1);
        assertEquals(1, num(plant, "stage"));
        assertNotNull(get(plant, "animation"));
        // From 83 ticks, two steps are enough for ripeness.
        call(plant, "setTicks", 83);
        stepTo(num("GameTime", "timeOfDay") + 2);
        assertTrue((Boolean) call(plant, "isDone"));
    }

    @Test
    public void job13SeedShopPlantsAndCharges() {
        Object scene = play();
        menuRow(0);
        assertEquals(2, num(scene, "state"));
        key(SELECT);
        key(SELECT);
        assertEquals("购买成功，并成功种植！", message());
        // The first seed costs 10 coins and goes straight into plot 0.
        assertEquals(490, coins());
        assertEquals(0, num(plot(scene, 0), "kind"));
    }

    @Test
    public void job14ToolShopSellsSuppliesAndGardens() {
        Object scene = play();
        menuRow(1);
        assertEquals(3, num(scene, "state"));
        key(SELECT);
        key(SELECT);
        assertEquals(480, coins());
        // The first tool row costs 20 coins and adds a stack of 10.
        assertEquals(10, (int) (Integer) call(((java.util.Vector<?>) get(bag(), "items")).get(0), "getCount"));
        // Two rows down is the garden, dearer than the 480 coins left.
        key(DOWN);
        key(DOWN);
        key(SELECT);
        assertEquals("金币不足", message());
        dismiss();
        call(bag(), "addCoins", 1000);
        key(SELECT);
        key(SELECT);
        assertTrue((Boolean) call(get(scene, "player"), "isDarkRoomOwned"));
        // With 1480 coins the garden costs 1000, leaving 480 again.
        assertEquals(480, coins());
    }
}
