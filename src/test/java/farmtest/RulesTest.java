/*
 * Checks the game's rules on a MIDlet booted once and left at its title, calling singletons and
 * constructors directly by reflection instead of playing. It covers bag stacking, harvest records,
 * plant growth, the action queue, towers, walkers, waves, the clock, rich text, helpers,
 * achievements and the save format. Statics survive from test to test, so each test sets the
 * fields it reads.
 */
package farmtest;

import static farmtest.Game.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, on a game left at its title screen. */
public class RulesTest {

    @BeforeClass
    public static void bootToTitle() {
        boot();
    }

    @Before
    public void clearMessage() {
        // Empties the message box so that message() checks see only what the test itself raised.
        call(get("MainCanvas", "messageBox"), "clear");
    }

    /**
     * Resets the bag singleton and empties its items as well, so stack counts start from nothing.
     */
    private static Object bagOf() {
        Object bag = call("Bag", "getInstance");
        call(bag, "reset");
        call(get(bag, "items"), "removeAllElements");
        return bag;
    }

    private static int[] counts(Object bag) {
        Vector<?> items = (Vector<?>) get(bag, "items");
        int[] counts = new int[items.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = (Integer) call(items.get(i), "getCount");
        }
        return counts;
    }

    private static Object scene() {
        return call("GameScene", "getInstance");
    }

    /** One game step: the clock's step count moves on and the plant updates once. */
    private static void grow(Object plant) {
        set("GameTime", "timeOfDay", num("GameTime", "timeOfDay") + 1);
        call(plant, "update", scene());
    }

    @Test
    public void bagStacksAtNinetyNineMergesOnlyAlikeAndClampsCoins() {
        Object bag = bagOf();
        // 95 and then 10 of kind 0 fill one stack to 99 and start a second with 6; 250 of kind 1
        // split into 99, 99 and 52.
        call(bag, "addSupply", make("Supply", 0, 95));
        call(bag, "addSupply", make("Supply", 0, 10));
        call(bag, "addSupply", make("Supply", 1, 250));
        assertArrayEquals(new int[] {99, 6, 99, 99, 52}, counts(bag));
        // Taking one of kind 0 and then one of kind 1 takes from the first stack of each, so 99
        // becomes 98 at positions 0 and 2.
        call(bag, "consumeItem", 1, 0);
        call(bag, "consumeItem", 1, 1);
        assertArrayEquals(new int[] {98, 6, 98, 99, 52}, counts(bag));
        bag = bagOf();
        call(bag, "addSupply", make("Supply", 0, 1));
        call(bag, "consumeItem", 1, 0);
        assertEquals(0, counts(bag).length);
        // Plants of kind 4 stack like supplies: 98 plus 3 gives 99 and 2, while the same kind with
        // a different last argument starts its own stack of 1.
        call(bag, "addPlant", make("Plant2", 4, 98, 3), false);
        call(bag, "addPlant", make("Plant2", 4, 3, 3), false);
        call(bag, "addPlant", make("Plant2", 4, 1, 2), false);
        assertArrayEquals(new int[] {99, 2, 1}, counts(bag));
        // Coins stay between 0 and 999999, and the static maxCoins ends at that upper bound.
        call(bag, "addCoins", -2000000);
        assertEquals(0, (int) (Integer) call(bag, "getCoins"));
        call(bag, "addCoins", 2000000);
        assertEquals(999999, (int) (Integer) call(bag, "getCoins"));
        assertEquals(999999, num("PlayerRole", "maxCoins"));
    }

    @Test
    public void liveHarvestRecordsRipeAndPerfectPlantsAndDemotesUnripeOnes() {
        Object bag = bagOf();
        set("PlayerRole", "harvestCount", 0);
        set("PlayerRole", "perfectHarvestCount", 0);
        // Both plants are harvested live (true): the first counts as perfect, and the unripe one
        // is demoted to kind 30; both raise harvestCount, only the first raises
        // perfectHarvestCount.
        Object ripe = make("Plant2", 12, 1, 3);
        call(bag, "addPlant", ripe, true);
        assertEquals("收获一颗完美植物", message());
        call(get("MainCanvas", "messageBox"), "clear");
        Object unripe = make("Plant2", 13, 0, 0, 0, 1);
        call(bag, "addPlant", unripe, true);
        assertEquals("收获一颗劣质植物", message());
        assertEquals(30, (int) (Integer) call(unripe, "getKind"));
        assertEquals(2, num("PlayerRole", "harvestCount"));
        assertEquals(1, num("PlayerRole", "perfectHarvestCount"));
        // Only kind 12 enters the record of harvested kinds; the demoted plant leaves the second
        // slot at -1.
        assertTrue(Arrays.toString((int[]) get(bag, "harvestedKinds")).startsWith("[12, -1"));
    }

    @Test
    public void plantStagesFollowTheCumulativeThresholds() {
        // The plant is kept at full health and second health each tick, so nothing slows it;
        // stageAt keeps the first tick at which each stage appears.
        Object plant = make("Plant2", 0, 0, 0, 0, 1);
        int[] stageAt = new int[4];
        for (int tick = 1; tick <= 60; tick++) {
            call(plant, "setHealth", 1000);
            call(plant, "setSecondHealth", 1000);
            grow(plant);
            int stage = num(plant, "stage");
            if (stageAt[stage] == 0) {
                stageAt[stage] = tick;
            }
        }
        // Stage 0 from tick 1, stage 1 from tick 10, stage 2 from tick 25, and ripeness at tick
        // 60.
        assertArrayEquals(new int[] {1, 10, 25, 60}, stageAt);
        assertTrue((Boolean) call(plant, "isDone"));
        // A ripe plant stops counting: one more step leaves ticks at 60.
        grow(plant);
        assertEquals(60, num(plant, "ticks"));
    }

    @Test
    public void untendedTroubleCostsALevelEverySixteenTicksUntilCured() {
        Object plant = make("Plant2", 5, 0, 1, 1, 1);
        // With health 0, the first 15 steps keep quality 3; the 16th costs a level and sets status
        // 1.
        call(plant, "setHealth", 0);
        for (int i = 0; i < 15; i++) {
            grow(plant);
        }
        assertEquals(3, (int) (Integer) call(plant, "getQuality"));
        grow(plant);
        assertEquals(2, (int) (Integer) call(plant, "getQuality"));
        assertEquals(1, num(plant, "status"));
        call(plant, "restoreHealth");
        assertEquals(1000, num(plant, "health"));
        assertEquals(0, num(plant, "status"));
        call(plant, "chill");
        call(plant, "cureChill");
        call(plant, "poison");
        call(plant, "curePoison");
        assertFalse((Boolean) get(plant, "isChilled"));
        assertFalse((Boolean) get(plant, "isPoisoned"));
        // 48 more dry steps are three further 16-step periods, which would take quality 2 below
        // zero; it ends at 0.
        for (int i = 0; i < 48; i++) {
            call(plant, "setHealth", 0);
            grow(plant);
        }
        assertEquals(0, (int) (Integer) call(plant, "getQuality"));
    }

    @Test
    public void actionQueuePacksKeepsOrderDropsDuplicateHarvestsAndNeedsSupplies() {
        Object player = call("PlayerRole", "getInstance");
        call(player, "initSprites");
        Object bag = get(player, "inventory");
        call(get(bag, "items"), "removeAllElements");
        // Without supplies, fertilizing and removing bugs are refused with a message, and nothing
        // is queued, since the queue below starts with the watering.
        call(player, "fertilizePlot", 0, 0);
        assertEquals("没有化肥了，去道具商店购买", message());
        call(get("MainCanvas", "messageBox"), "clear");
        call(player, "removeBugsPlot", 0, 0);
        assertEquals("没有农药了，去道具商店购买", message());
        call(bag, "addSupply", make("Supply", 0, 5));
        call(player, "waterPlot", 1, 2);
        call(player, "fertilizePlot", 0, 1);
        call(player, "harvestPlot", 2, 0);
        call(player, "harvestPlot", 2, 0);
        call(player, "removeWeedsPlot", 2, 2);
        short[] queue = (short[]) get(player, "actionQueue");
        // Each entry packs the action into the high byte and the two plot arguments into the next
        // nibbles: waterPlot(1, 2) gives 0x212. The repeated harvest is dropped, and -1 marks a
        // free slot of the nine.
        assertArrayEquals(new short[] {0x212, 0x301, 0x620, 0x522, -1, -1, -1, -1, -1}, queue);
        // Six waterings of plot (0, 0) meet five free slots; the last slot ends as 0x200, and the
        // nine-slot array has no room for the sixth.
        for (int i = 0; i < 6; i++) {
            call(player, "waterPlot", 0, 0);
        }
        assertEquals(0x200, queue[8]);
        // popAction shifts the same array left by one, as the array read once above shows, so the
        // old second entry is first and the last slot is freed.
        call(player, "popAction");
        assertEquals(0x301, queue[0]);
        assertEquals(-1, queue[8]);
        call(player, "reset");
        assertEquals(-1, queue[0]);
    }

    @Test
    public void towerPricesUpgradesSellValueAndTargeting() {
        // A kind-1 tower at (108, 167); at level 0 its upgrade cost equals its price of 40.
        Object tower = make("Tower", 1, 108, 167);
        assertEquals(40, (int) (Integer) call("Tower", "priceOf", 1));
        assertEquals(40, (int) (Integer) call(tower, "getUpgradeCost"));
        // checkUpgrade answers 3 when the gold falls short of the cost and 1 when it suffices;
        // after three upgrades it answers 2 even with 100000 gold.
        assertEquals(3, (int) (Integer) call(tower, "checkUpgrade", 39));
        assertEquals(1, (int) (Integer) call(tower, "checkUpgrade", 40));
        assertEquals(1, (int) (Integer) call(tower, "getSellValue"));
        call(tower, "upgrade");
        assertEquals(60, (int) (Integer) call(tower, "getUpgradeCost"));
        assertEquals(11, (int) (Integer) call(tower, "getSellValue"));
        call(tower, "upgrade");
        call(tower, "upgrade");
        assertEquals(2, (int) (Integer) call(tower, "checkUpgrade", 100000));

        // Four walkers: a kind-3 one 30 pixels straight above the tower, one far off at y 20, one
        // at (120, 137), and one at the first point that is never set alive.
        Object near = make("Jiangshi", (byte) 3, 108, 137, 1, 0);
        Object far = make("Jiangshi", (byte) 0, 108, 20, 1, 0);
        Object reachable = make("Jiangshi", (byte) 0, 120, 137, 1, 0);
        Object dead = make("Jiangshi", (byte) 0, 108, 137, 1, 0);
        call(near, "setAlive", true);
        call(far, "setAlive", true);
        call(reachable, "setAlive", true);
        Object[] walkers = (Object[]) java.lang.reflect.Array.newInstance(cls("Jiangshi"), 4);
        walkers[0] = dead;
        walkers[1] = far;
        walkers[2] = near;
        walkers[3] = reachable;
        // A new kind-1 tower fires five times; only the walker at (120, 137) is hit, and the dead,
        // far and kind-3 walkers are passed over.
        Object fresh = make("Tower", 1, 108, 167);
        for (int i = 0; i < 5; i++) {
            call(fresh, "attackEnemies", (Object) walkers);
        }
        assertEquals(1, ((Vector<?>) get(reachable, "effects")).size());
        assertTrue(((Vector<?>) get(near, "effects")).isEmpty());
        assertTrue(((Vector<?>) get(far, "effects")).isEmpty());
        assertTrue(((Vector<?>) get(dead, "effects")).isEmpty());

        Object slowing = make("Tower", 2, 108, 167);
        for (int i = 0; i < 5; i++) {
            call(slowing, "attackEnemies", (Object) walkers);
        }
        call(make("Tower", 2, 108, 300), "attackEnemies", (Object) walkers);
        assertTrue((Boolean) get(near, "slowed"));
    }

    @Test
    public void walkerTurnsOnPathTilesReachesTheExitAndPaysWhenKilled() {
        Object data = make("GameData");
        byte[][] map = (byte[][]) get(data, "pathMask0");
        set("GameData", "damage", 0);
        Object walker = make("Jiangshi", (byte) 2, 60, 0, 1, 0);
        call(walker, "setAlive", true);
        int turns = 0;
        int direction = 1;
        // Updates run until the walker leaves the map; each change of direction must happen 12
        // pixels into a 24-pixel tile.
        for (int i = 0; i < 1000 && (Boolean) call(walker, "isAlive"); i++) {
            call(walker, "update", (Object) map);
            int now = (Integer) call(walker, "getDirection");
            if (now != direction) {
                turns++;
                direction = now;
                int x = (Integer) call(walker, "getPixelX");
                int y = (Integer) call(walker, "getDepth");
                assertEquals(12, x % 24);
                assertEquals(12, y % 24);
            }
        }
        // The path has four turns, and reaching its end adds one to the static damage, with the
        // walker in column 8.
        assertEquals(4, turns);
        assertEquals(1, num("GameData", "damage"));
        assertEquals(8, (Integer) call(walker, "getPixelX") / 24);

        Object target = make("Jiangshi", (byte) 4, 60, 0, 1, 0);
        call(target, "setAlive", true);
        set("GameData", "gold", 0);
        // A kind-4 walker survives 99 damage and dies from 20 more, so its hit points lie between
        // 100 and 119.
        call(target, "takeDamage", 99);
        assertTrue((Boolean) call(target, "isAlive"));
        call(target, "takeDamage", 20);
        assertFalse((Boolean) call(target, "isAlive"));
        call(target, "takeDamage", 20);
        assertEquals(45, num("GameData", "gold"));
    }

    @Test
    public void wavesFollowTheSpawnPatternAndReleaseOneWalkerEverySixteenUpdates() {
        Object data = make("GameData");
        // Wave 5 of level 0 begins with a kind-0 walker and then a kind-3 one, both at x 60.
        call(data, "loadLevel", 0);
        set(data, "waveIndex", 5);
        call(data, "spawnWave");
        Object[] walkers = (Object[]) get(data, "enemies");
        assertEquals(0, (int) (Integer) call(walkers[0], "getKind"));
        assertEquals(3, (int) (Integer) call(walkers[1], "getKind"));
        assertEquals(60, (int) (Integer) call(walkers[0], "getPixelX"));
        // 17 spawn ticks let out walker 1 but not walker 2, one release per 16 ticks; the wave is
        // not cleared and waveIndex reads 6.
        for (int i = 0; i < 17; i++) {
            call(data, "spawnTick");
        }
        assertTrue((Boolean) call(walkers[1], "isAlive"));
        assertFalse((Boolean) call(walkers[2], "isAlive"));
        assertFalse((Boolean) call(data, "isWaveCleared"));
        assertEquals(6, num(data, "waveIndex"));
    }

    @Test
    public void clockRollsStepsIntoDaysAndWeeksAndKnowsMarketAndActiveDays() {
        Object clock = call("GameTime", "getInstance");
        // Reset and paused before the calls below advance it by hand.
        call(clock, "reset");
        call(clock, "pause");
        // Three ticks make a step: 297 ticks reach step 99, which ends the day while days still
        // reads 0; three more ticks roll over to day 1.
        for (int i = 0; i < 297; i++) {
            call(clock, "advanceTick");
        }
        assertEquals(99, num("GameTime", "timeOfDay"));
        assertTrue((Boolean) call(clock, "isDayOver"));
        assertEquals(0, (int) (Integer) call(clock, "getDays"));
        for (int i = 0; i < 3; i++) {
            call(clock, "advanceTick");
        }
        assertEquals(1, (int) (Integer) call(clock, "getDays"));
        boolean[] market = new boolean[7];
        boolean[] active = new boolean[7];
        // Seven nextDay calls from day 1 pass each weekday index once, wrapping from 6 to 0:
        // market days are 1 and 4, active days 2, 3, 5 and 6.
        for (int day = 1; day <= 7; day++) {
            int d = (Integer) call(clock, "getDays");
            market[d] = (Boolean) call(clock, "isSpecialDay");
            active[d] = (Boolean) call(clock, "isActiveDay");
            call(clock, "nextDay");
        }
        assertArrayEquals(new boolean[] {false, true, false, false, true, false, false}, market);
        assertArrayEquals(new boolean[] {false, false, true, true, false, true, true}, active);
        // The wrap to day 0 counts one week, and nextDay sets the step count back to 0.
        assertEquals(1, num(clock, "weeks"));
        assertEquals(0, num("GameTime", "timeOfDay"));
    }

    @Test
    public void fontTagsParseOrRefuseAndRichTextWrapsCarryingTheStyle() {
        // Tag letters are read in either case; an empty field gives -1, and the third field is the
        // font size.
        Object tag = call("FontTag", "parse", "C=ff0000,,3");
        assertEquals(0xff0000, num(tag, "foreColor"));
        assertEquals(-1, num(tag, "backColor"));
        assertEquals(3, num(tag, "fontSize"));
        assertEquals(0, num(call("FontTag", "parse", "/c"), "tagType"));
        // A doubled or unknown closing tag, a tag without '=', four fields, a bad hex value, an
        // unknown letter and an empty string all give null.
        for (String bad : new String[] {"/cc", "/x", "c", "c=1,2,3,4", "c=zz", "x=1", ""}) {
            assertNull(bad, call("FontTag", "parse", bad));
        }
        Object font = get("GameConstants", "defaultFont");
        // Four '>' as RichText measures them: a fifth wraps and "<c>" fits, whatever the font
        // (a Chinese character's width depends on the machine's fonts).
        int w = (Integer) call(font, "stringWidth", ">>>") + (Integer) call(font, "charWidth", '>');
        // The red text wraps after four '>'; the second line opens with the red tag again, and
        // "<c>", which does not parse, stays as text.
        Object text = make("RichText", "<c=ff0000>>>>>>>></c>>\n<c>", w, 100, 2, 0, font);
        Vector<?> lines = (Vector<?>) get(text, "lines");
        assertEquals(3, lines.size());
        Vector<?> second = (Vector<?>) lines.get(1);
        assertEquals(0xff0000, num(second.get(0), "foreColor"));
        assertEquals(">>>", second.get(1));
        assertEquals("<c>", ((Vector<?>) lines.get(2)).lastElement());
        Object last = make("RichText", "a<", w, 100, 2, 0, font);
        assertEquals("a<", ((Vector<?>) ((Vector<?>) get(last, "lines")).get(0)).lastElement());
    }

    @Test
    public void splitKeepsEmptyFieldsAndEvenSqrtRoundsToTheNearerEvenRoot() {
        // Empty fields are kept, a trailing one too; a string with no separator gives one field.
        assertArrayEquals(new String[] {"a", "", "b", ""}, (String[]) call("Tools", "split", "a,,b,", ','));
        assertArrayEquals(new String[] {"abc"}, (String[]) call("Tools", "split", "abc", ','));
        // 9 gives 2 and 10 gives 4, so the choice between roots 2 and 4 turns between these
        // inputs; 120 gives 10 and 122 gives 12.
        int[][] cases = {{0, 0}, {9, 2}, {10, 4}, {100, 10}, {120, 10}, {122, 12}};
        for (int[] c : cases) {
            assertEquals("evenSqrt " + c[0], c[1], (int) (Integer) call("Tools", "evenSqrt", c[0]));
        }
        assertEquals(10, (int) (Integer) call("Tools", "distance", 0, 0, 6, 8));
    }

    @Test
    public void achievementsFollowRecordsCollectionsAndTheThirdGarden() {
        Object player = call("PlayerRole", "getInstance");
        Object bag = get(player, "inventory");
        int[] slots = (int[]) get(bag, "harvestedKinds");
        for (int i = 0; i < 30; i++) {
            slots[i] = i < 10 ? 20 + i : -1;
        }
        set("PlayerRole", "harvestCount", 10);
        set("PlayerRole", "randomSeedsBought", 100);
        call("Achievements", "unlockAll", player);
        boolean[] unlocked = (boolean[]) get("Achievements", "unlocked");
        assertTrue(unlocked[0] && unlocked[1] && !unlocked[2]);
        assertFalse(unlocked[8]);
        assertTrue(unlocked[10]);
        assertTrue(unlocked[19]);
    }

    @Test
    public void saveThenLoadRestoresEverySavedField() throws Exception {
        // Sets the saved fields to values other than their defaults, including a chilled plant in
        // plotsC slot 5 and a reward on shelf 2.
        Object scene = scene();
        Object player = get(scene, "player");
        Object bag = get(player, "inventory");
        call(get(bag, "items"), "removeAllElements");
        call(bag, "addSupply", make("Supply", 1, 7));
        call(bag, "addPlant", make("Plant2", 14, 5, 2), false);
        call(bag, "addReward", make("Reward", 2));
        call(bag, "addCoins", 321);
        ((int[]) get(bag, "harvestedKinds"))[3] = 14;
        call(player, "setDarkRoomOwned", true);
        call(player, "setReputation", 55);
        set("PlayerRole", "harvestCount", 7);
        set("PlayerRole", "perfectHarvestCount", 6);
        set("PlayerRole", "totalDonation", 5000);
        set("PlayerRole", "randomSeedsBought", 9);
        set(scene, "sceneId", 4);
        set(scene, "lastSceneId", 2);
        set(scene, "priceScale", 12);
        set(scene, "rivalReputation", 33);
        set(scene, "sabotageChecks", 2);
        ((int[]) get(scene, "shelfDecorations"))[1] = 6;
        ((int[]) get(scene, "shelfCallOuts"))[3] = 2;
        Object[] shelves = (Object[]) get(scene, "shelves");
        shelves[0] = make("Plant2", 3, 2, 3);
        shelves[2] = make("Reward", 1);
        Object plant = make("Plant2", 21, 2, 1, 2, 1);
        call(plant, "chill");
        call(plant, "setTicks", 17);
        ((Object[]) get(scene, "plotsC"))[5] = plant;
        Object clock = get(scene, "gameTime");
        set(clock, "days", 4);
        set(clock, "weeks", 2);
        set(clock, "tenths", 3);
        set("GameTime", "timeOfDay", 31);

        byte[] saved = save(scene);
        set(scene, "rivalReputation", 0);
        set(clock, "days", 0);
        set("PlayerRole", "totalDonation", 0);
        set("PlayerRole", "randomSeedsBought", 0);
        call(bag, "addCoins", 1000);
        call(player, "setDarkRoomOwned", false);
        ((Object[]) get(scene, "plotsC"))[5] = null;
        shelves[0] = null;
        call("GameScene", "load", new DataInputStream(new ByteArrayInputStream(saved)));
        // Loading and saving again must give the same bytes, so each field written is read back in
        // the same order.
        assertArrayEquals(saved, save(scene));
        assertEquals(33, num(scene, "rivalReputation"));
        assertEquals(9, num("PlayerRole", "randomSeedsBought"));
        assertEquals(2, (int) (Integer) call(((Object[]) get(scene, "shelves"))[0], "getCount"));
        assertTrue((Boolean) get(((Object[]) get(scene, "plotsC"))[5], "isChilled"));
    }

    private static byte[] save(Object scene) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        call(scene, "save", new DataOutputStream(bytes));
        return bytes.toByteArray();
    }
}
