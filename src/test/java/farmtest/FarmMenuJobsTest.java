/*
 * Checks each row of the game menu opened by left soft, then the day cycle and a sabotage that
 * opens tower defence. The rows are bag, garden change, market, and a submenu of help, music,
 * encyclopedia, achievements and rest. The clock and calendar are set by reflection to reach the
 * day or step that a check needs.
 */
package farmtest;

import static farmtest.Game.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 15 to 20: the game menu, the day and sabotage. */
public class FarmMenuJobsTest {

    @Test
    public void job15BagListsAndScrolls() {
        Object scene = play();
        menuRow(2);
        assertEquals(4, num(scene, "state"));
        key(DOWN);
        assertEquals(1, num(bag(), "cursor"));
        // Right soft closes the bag, leaving state 1.
        key(RIGHT_SOFT);
        assertEquals(1, num(scene, "state"));
    }

    @Test
    public void job16ChangeGardenNeedsItOwned() {
        Object scene = play();
        menuRow(3);
        assertEquals(6, num(scene, "state"));
        // Until the second garden is owned, choosing it only shows a message.
        key(SELECT);
        assertEquals("需先去道具商店中购买该场景", message());
        dismiss();
        call(get(scene, "player"), "setDarkRoomOwned", true);
        key(SELECT);
        // Once it is owned, the same row moves play to garden 1.
        assertEquals(1, num(scene, "sceneId"));
        assertEquals(0, num(scene, "state"));
    }

    @Test
    public void job17MarketOpensOnMarketDaysOnly() {
        Object scene = play();
        menuRow(4);
        assertEquals("周二周五集市才开放", message());
        dismiss();
        set(time(), "days", 1);
        // Day 1, set above, is a market day, so the same choice now loads the market, sceneId 4.
        key(SELECT);
        await("the market", () -> !loading());
        assertEquals(4, num(scene, "sceneId"));
        assertEquals(12, num(scene, "state"));
    }

    @Test
    public void job18SubmenuHelpMusicEncyclopediaAchievementsRest() {
        Object scene = play();
        menuRow(5);
        key(SELECT);
        assertEquals(2, sceneState());
        // Help is shown by the menu screen in its state 6; right soft returns to the farm.
        assertEquals(6, num(get(canvas, "menuScreen"), "state"));
        key(RIGHT_SOFT);
        assertEquals(3, sceneState());
        key(DOWN);
        key(SELECT);
        assertEquals(8, num(scene, "state"));
        key(RIGHT_SOFT);
        ((int[]) get(bag(), "harvestedKinds"))[0] = 4;
        // With kind 4 marked as harvested, the encyclopedia opens with an info animation.
        key(DOWN);
        key(SELECT);
        assertEquals(5, num(scene, "state"));
        assertNotNull(get(scene, "infoAnim"));
        key(RIGHT_SOFT);
        set("PlayerRole", "harvestCount", 10);
        // With harvestCount 10, set above, opening achievements unlocks achievement 1.
        key(DOWN);
        key(SELECT);
        assertEquals(11, num(scene, "state"));
        assertTrue(((boolean[]) get("Achievements", "unlocked"))[1]);
        key(RIGHT_SOFT);
        key(DOWN);
        key(SELECT);
        assertEquals(7, num(scene, "state"));
        key(SELECT);
        // Resting ends the day: day 1 begins, its message shows and play resumes in state 0.
        assertEquals(1, (int) (Integer) call(time(), "getDays"));
        assertTrue(message().startsWith("今天是市集开放日"));
        assertEquals(0, num(scene, "state"));
    }

    @Test
    public void job19DayCycleBannerRolloverAndStageDay() {
        Object scene = play();
        set("GameTime", "timeOfDay", 89);
        stepTo(90);
        assertTrue((Boolean) get(scene, "bannerShown"));
        stepTo(99);
        // Step 99 ends the day; the new day's message marks the rollover.
        await("the next day", () -> message() != null);
        assertEquals(1, (int) (Integer) call(time(), "getDays"));
        assertFalse((Boolean) get(scene, "bannerShown"));
        dismiss();
        Object[] shelves = (Object[]) get(scene, "shelves");
        // A plant left on a shelf at the end of day 4 is back in the bag by day 5.
        shelves[0] = make("Plant2", 5, 1, 3);
        set(time(), "days", 4);
        set("GameTime", "timeOfDay", 98);
        stepTo(99);
        await("the next day", () -> (Integer) call(time(), "getDays") == 5);
        assertNull(shelves[0]);
        assertTrue((Boolean) call(bag(), "hasItem", 0, 5));
        set(time(), "days", 6);
        set("GameTime", "timeOfDay", 98);
        stepTo(99);
        // The end of day 6 opens the reputation stage, sceneId 3, and the week starts again at day
        // 0.
        await("the reputation stage", () -> num(scene, "sceneId") == 3);
        assertEquals(0, (int) (Integer) call(time(), "getDays"));
    }

    @Test
    public void job20SabotageOfGardenOnScreenStartsTowerDefence() {
        Object scene = play();
        call(scene, "plantSeed", 0);
        set(time(), "days", 2);
        awaitSabotage(scene);
        // With the garden on screen, sabotage asks first and then starts tower defence with a path
        // loaded.
        assertEquals("文文要对你的菜地进行破坏！", message());
        key(SELECT);
        await("the tower defence", () -> sceneState() == 12);
        assertNotNull(get(get(canvas, "towerDefense"), "currentPathMask"));
    }
}
