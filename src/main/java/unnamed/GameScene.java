/*
 * Runs one game screen at a time. update reads the shared GameTime clock, updates the plants of
 * all three gardens and the player, runs the market workers or the stage sequence and the sabotage
 * check, and then hands the last key press to a handler chosen by state and sceneId. render draws
 * the current scene first and then the overlay for the state on top of it. enterScene frees the
 * outgoing scene's assets before loading the new ones, because releaseSceneAssets switches on the
 * old sceneId, which changes only at the end. setState pauses the clock whenever an overlay opens
 * and resumes it on return to play, except on the stage. save and load stream the fields in one
 * fixed order that both must share.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Singleton that holds the three gardens (scene ids 0, 1 and 2), the reputation stage (3) and the
 * market (4), together with the overlay state machine. In state 0 the scene plays. States 1 to 12
 * are overlays: 1 menu, 2 seed list, 3 tool list, 4 inventory, 5 seed info, 6 scene switch, 7 rest
 * confirm, 8 music options, 9 market decoration list, 10 shelf pricing, 11 achievements, 12
 * tutorial.
 */
public class GameScene
        implements GameConstants {
    /**
     * Created lazily by getInstance. load fills this same object rather than making a new one.
     */
    private static GameScene instance;

    /**
     * Current mode. Most changes go through setState, which also pauses or resumes the clock. The
     * tutorial paths assign 12 directly and pause the clock themselves.
     */
    private int state;
    /**
     * Position in the scripted tutorial. Garden 0 runs steps 0 to 26 and ends at 27, and the
     * market runs 0 to 4 and ends at 5. One counter serves both, so the market tutorial sets it
     * back to 0 when it starts.
     */
    private int tutorialStep;
    /**
     * Picture shown in the tip box for the current step. Each step that changes the tip drops the
     * old image before loading the next one.
     */
    private Image tutorialImage;

    /**
     * Highlighted row of the main menu. It runs 0 to 5 in the gardens and 0 to 1 in the market,
     * and wraps at both ends.
     */
    private int menuRow;
    /**
     * Highlighted submenu entry, 0 to 5 with wrapping. runSubmenuEntry acts on it.
     */
    private int submenuIndex;
    /**
     * Farm grid column and row, each clamped to 0..2. The plot index is cursorY * 3 + cursorX, and
     * the player methods receive (cursorY, cursorX) as (row, col).
     */
    private int cursorX;
    private int cursorY;
    /**
     * Which of the two other gardens is highlighted in the scene switch overlay, 0 or 1.
     * setState(0) and the back key reset it.
     */
    private int switchChoice;
    /**
     * Page of the seed book, 0 to 29, used as an index into the inventory's harvestedKinds.
     */
    private int seedIndex;
    /**
     * Animation and picture for the seed book page. loadSeedInfo rebuilds both, and both stay null
     * for a plant not yet found.
     */
    private ActionSet infoAnim;
    private Image infoImage;

    /**
     * Scene on screen: 0, 1 and 2 are gardens, 3 is the reputation stage and 4 is the market. Many
     * methods switch on it, so enterScene writes it last.
     */
    private int sceneId;
    /**
     * Scene to return to when leaving the market or the stage. enterScene copies sceneId here
     * unless the scene being left is the market.
     */
    private int lastSceneId;

    /**
     * Quit confirmation in the menu. The first choice of submenu entry 5 raises it, and a second
     * choice carries out the quit.
     */
    private boolean confirmDialog;
    /**
     * True while the submenu column is open. Up and down then move submenuIndex instead of
     * menuRow.
     */
    private boolean submenuOpen;
    /**
     * Raised when harvest is pressed on a plant that is not done. The clock stays paused until the
     * player confirms or cancels.
     */
    private boolean notRipeDialog;

    /**
     * Per-scene images. enterScene loads the ones the new scene needs, and releaseSceneAssets or
     * releaseWorkers drop them when the scene is left, so they are null on other scenes.
     */
    private Image background;
    private Image cardImage;
    private Image priceImage;
    private Image decorIcon;
    private Image decorImage1;
    private Image decorImage2;
    private Image decorImage3;
    private Image decorImage4;
    /**
     * Stage animation, loaded only on scene 3. Its part count for pose 1 sets how many updates the
     * stage animations last.
     */
    ActionSet stageAnim;
    /**
     * Counts updates during stages 1 and 4 until the animation length is reached.
     */
    private int stageFrame;
    private int stagePose;
    /**
     * Stage overlay images. The swFrame images are swapped as the stage moves between its tip,
     * choice and result views.
     */
    private Image stageBackImage;
    private Image sliderImage;
    private Image frameImage1;
    private Image frameImage2;
    private Image swFrame1;
    private Image swFrame2;
    private Image swFrame0;
    private Image progressBarImage;

    /**
     * Nine plant slots per garden, indexed row * 3 + col and null when empty. They stay filled
     * across scene switches, so plants keep being updated while another garden is shown. Only
     * allocateSlots and releaseScene empty them wholesale.
     */
    Plant2[] plotsA;
    Plant2[] plotsB;
    Plant2[] plotsC;
    /**
     * Four market shelves. Each holds a Plant2 when getType is 0, otherwise a Reward, and null
     * when empty.
     */
    Plant[] shelves;
    /**
     * Four market workers. They are created afresh each time the market is entered and disposed
     * when it is left.
     */
    Npc[] workers;
    GameTime gameTime;
    public PlayerRole player;
    /**
     * Copy of GameTime.timeOfDay taken each update. The HUD marker, the tutorial waits, the
     * sabotage checks at 25, 50 and 75 and the banner at 90 all compare against it.
     */
    private int timeOfDay;
    /**
     * Day count copied from GameTime in updateClock and written by save.
     */
    private int day;

    /**
     * Background animations of the current garden. Garden 1 loads only the first one, so backAnim2
     * stays null there, and drawScenery does not touch it for that garden.
     */
    private ActionSet backAnim1;
    private ActionSet backAnim2;

    /**
     * Set when the garden picked for sabotage is the one on screen. Once the warning has left the
     * message box, updateSabotage clears it and launches tower defense.
     */
    private boolean sabotaged;
    /**
     * Garden chosen by the last sabotage roll, 0 to 2.
     */
    private int sabotageGarden;
    /**
     * Becomes 1 when tower defense starts and blocks further sabotage checks until startNewDay
     * clears it.
     */
    private int towerDefensePending = 0;
    /**
     * How many of the day's three sabotage time points have been tried, 0 to 3. startNewDay resets
     * it.
     */
    private int sabotageChecks;

    /**
     * Day-end banner. It is raised when timeOfDay reaches 90 and hidden by startNewDay. bannerX
     * grows by 6 on each drawn frame, so the banner slides in from the right edge.
     */
    private boolean bannerShown;
    private int bannerX;

    /**
     * Set when the rest confirmation opens. handleRestKey acts on confirm only while it is true.
     */
    private boolean restPending;

    private final int ROW_COUNT = 6;
    /**
     * Selected achievement, 0 to 19, and the first of the six rows shown, 0 to 14.
     */
    private int achievementCursor;
    private int achievementOffset;

    /**
     * Second step of a purchase, shared by the seed, tool and decoration lists. The first confirm
     * prices the item and raises this flag, and the second confirm pays.
     */
    private boolean buyConfirm;
    /**
     * First seed row shown, 0 to 3, so the four visible rows end at row 6 at most.
     */
    private int scrollStart;
    /**
     * Selected row in the seed list (0 to 6), the tool list (0 to toolRowCount - 1) or the
     * decoration list (0 to 3). setState(0) resets it.
     */
    private int menuIndex;
    /**
     * Price worked out at the first confirm and charged at the second, so the amount paid is the
     * amount that was checked against the coins.
     */
    private int costPending;

    private final String coinLabel = "\u91d1\u5e01";
    /**
     * Selected market shelf, 0 to 3 with wrapping. The shelf callbacks further down act on this
     * index.
     */
    private int shelfCursor;
    /**
     * Base prices of the tool list rows. Entries 0 and 1 are supplies sold in fives, 2 is the
     * purchase of garden 1 and 3 is the purchase of garden 2.
     */
    private final short[] toolPrices = {20, 20, 1000, 2000};
    /**
     * Base prices for the four market decorations. The chosen index also sets the shelf growth
     * stage in handleDecorationKey.
     */
    private final byte[] decorationPrices = {5, 10, 15, 20};

    /**
     * Rows shown in the tool list: 4 minus one per garden already owned. It is recounted when the
     * list opens and lowered by each garden purchase.
     */
    private byte toolRowCount = 4;

    /**
     * Base seed prices before calcPrice. The list reads entries 0 to 5 and prices row 6 with the
     * literal 60.
     */
    private static final short[] seedPrices = {10, 15, 20, 25, 30, 40, 60};

    /**
     * Decoration per shelf: 0 for none, otherwise 2 + 2 * the decoration index. It is cleared at
     * the start and at the end of a market day.
     */
    int[] shelfDecorations;
    /**
     * Per-shelf mark that callOutShelf sets to 2. It is passed with the shelves to the workers'
     * findTarget and cleared together with the decorations.
     */
    int[] shelfCallOuts;

    /**
     * In the shelf pricing overlay, false shows the inventory list and true shows the price card
     * for the selected item.
     */
    private boolean pricingMode;
    /**
     * Price being set, 1 to 999. The lower bound keeps the divisions by it in handlePricingKey and
     * drawPriceBar away from zero.
     */
    private int askingPrice;
    /**
     * Starting price, shown beside the asking price for comparison.
     */
    private int referencePrice;
    /**
     * getWorth of the selected item, captured when pricing starts.
     */
    private int itemWorth;
    /**
     * itemWorth * 10 / askingPrice. A value of 10 means the price equals the worth.
     */
    private int profit;

    /**
     * Raised by the remove key on a filled shelf. The clock stays paused until the removal is
     * confirmed or cancelled.
     */
    private boolean removeConfirm;

    /**
     * Kept within 0..100 by addRivalReputation. It drives the lower progress bar on the stage
     * scene.
     */
    private int rivalReputation = 0;
    /**
     * Bar values drawn on the stage. They are set to the real reputations before a change and then
     * step one unit per update toward the new values in stage 5.
     */
    private int playerBar;
    private int rivalBar;
    /**
     * Which donation digit the keys change: 0 for thousands, 1 for hundreds.
     */
    private int digitIndex;
    /**
     * Donation digits, each 0 to 9. They are never both 0, so the smallest donation is 100.
     */
    private int thousands;
    private int hundreds;

    /**
     * Price multiplier in tenths applied by calcPrice. A value of 10 leaves base prices unchanged.
     */
    private int priceScale = 10;

    /**
     * Stage sequence on scene 3. In stage 0 it waits for confirm, 1 plays the opening, 2 offers
     * two choices, 3 takes a donation, 4 plays the chosen animation, 5 moves the bars and grants a
     * reward, and 6 shows the result and waits to leave.
     */
    private int stage;
    /**
     * Choice on stage 2: 0 leads to the donation entry and 1 skips it.
     */
    private int stageOption;

    /**
     * True until the market is first opened. It is saved and loaded with the game and set back by
     * reset.
     */
    public static boolean marketTutorialPending = true;

    /**
     * Stays true until the market tutorial's waiting step has been shown. checkTutorialDone clears
     * it.
     */
    public static boolean introPending = true;

    /**
     * Saved, loaded and set back by reset together with the other two tutorial flags.
     */
    public static boolean towerTutorialPending = true;

    /**
     * Replaces every plant slot, shelf, decoration and call-out array with a fresh empty one,
     * discarding whatever they held. The workers are left as they are.
     */
    private void allocateSlots() {
        plotsA = null;
        plotsB = null;
        plotsC = null;
        shelves = null;
        shelfDecorations = null;
        shelfCallOuts = null;

        plotsA = new Plant2[9];
        plotsB = new Plant2[9];
        plotsC = new Plant2[9];
        shelves = new Plant[4];
        shelfDecorations = new int[4];
        shelfCallOuts = new int[4];
    }

    /**
     * Takes the shared player and clock and starts the clock running. The slot arrays are built
     * here so updates and draws never meet them missing.
     */
    private GameScene() {
        player = PlayerRole.getInstance();
        gameTime = GameTime.getInstance();
        gameTime.resume();
        allocateSlots();
    }

    /**
     * Starts a new game. It empties every garden and shelf, clears the inventory, resets the
     * clock, reputations, prices and flags, and opens the garden tutorial.
     */
    public void reset() {
        allocateSlots();
        player.inventory.items.removeAllElements();
        gameTime.reset();
        player.startNewGame(0);

        player.setReputation(0);

        player.inventory.reset();

        rivalBar = playerBar = rivalReputation = 0;

        stage = stageFrame = stagePose = menuRow = submenuIndex = towerDefensePending = 0;
        sabotageChecks = 0;

        marketTutorialPending = true;
        towerTutorialPending = true;
        introPending = true;
        stageOption = 0;
        priceScale = 10;
        shelfCursor = 0;
        cursorX = cursorY = 0;
        buyConfirm = pricingMode = submenuOpen = removeConfirm = notRipeDialog = restPending = confirmDialog = false;

        timeOfDay = 0;
        // sceneId becomes 0 without a call to enterScene, so no scene images are loaded here.
        seedIndex = switchChoice = sceneId = lastSceneId = menuRow = submenuIndex = tutorialStep = 0;
        // Runs last, so the game begins in state 12 with the clock paused, whatever the earlier
        // resets did.
        loadTutorial();
    }

    public static GameScene getInstance() {
        if (instance == null) {
            instance = new GameScene();
        }
        return instance;
    }

    /**
     * Switches to scene id. The old scene's assets are freed first, while sceneId still names the
     * scene being left; then the new scene's images load, and sceneId is updated at the end.
     * Entering the current id again reloads everything, which updateClock does on each new day.
     */
    public void enterScene(int id) {
        MainCanvas.getInstance().showLoading(id);
        releaseSceneAssets();
        // the market is left back to the scene that was open before it
        if (this.sceneId != 4) {
            lastSceneId = this.sceneId;
        }
        switch (id) {
            case 0:
                // Plants already in this garden rebuild their animations, because leaving the
                // garden released those of plants past stage 0.
                background = Tools.loadPImage("/scene/huayuan.p");
                for (int i = 0; i < 9; i++) {
                    if (plotsA[i] != null) {
                        plotsA[i].resetAnimation();
                    }
                }
                backAnim1 = ActionSet.load("/plant/m5_fengche.act", new Image[]{
                                Tools.loadPImage("/plant/m5_fengche.p")
                        }
                );
                backAnim2 = ActionSet.load("/plant/m5_yun.act", new Image[]{
                                Tools.loadPImage("/plant/m5_yun.p")
                        }
                );
                break;
            case 1:
                background = Tools.loadPImage("/scene/anshi.p");
                for (int i = 0; i < 9; i++) {
                    if (plotsB[i] != null) {
                        plotsB[i].resetAnimation();
                    }
                }
                backAnim1 = ActionSet.load("/scene/xingxing.act", new Image[]{
                                Tools.loadPImage("/scene/xingxing.p")
                        }
                );
                break;
            case 2:
                background = Tools.loadPImage("/scene/chitang.p");
                for (int i = 0; i < 9; i++) {
                    if (plotsC[i] != null) {
                        plotsC[i].resetAnimation();
                    }
                }
                backAnim1 = ActionSet.load("/plant/m5_hehua1.act", new Image[]{
                                Tools.loadPImage("/plant/m5_hehua1.p")
                        }
                );
                backAnim2 = ActionSet.load("/plant/m5_hehua3.act", new Image[]{
                                Tools.loadPImage("/plant/m5_hehua3.p")
                        }
                );
                break;
            case 3:
                // The stage keeps the clock stopped, and setState also skips resuming it while
                // sceneId is 3.
                gameTime.pause();
                stage = 0;
                stageFrame = 0;
                stagePose = 0;
                stageAnim = ActionSet.load("/scene/shengwang.act", new Image[]{
                                Tools.loadPImage("/scene/beijing.p"), Tools.loadPImage("/scene/ren.p"),
                                Tools.loadPImage("/scene/yingzi.p"), Tools.loadPImage("/scene/biaoqing.p"),
                                Tools.loadPImage("/scene/shengwan00.p")
                        }
                );
                stageBackImage = Tools.loadPImage("/newui/ui_010.p");
                sliderImage = Tools.loadPImage("/newui/ui_011.p");
                swFrame1 = null;
                swFrame0 = Tools.loadPImage("/sw/sw_30.p");
                swFrame2 = null;
                frameImage1 = Tools.loadPImage("/newui/kuang01.p");
                frameImage2 = Tools.loadPImage("/newui/kuang000.p");
                progressBarImage = Tools.loadPImage("/scene/shengwan01.p");
                // The bars start at the current reputations, so nothing moves until a donation or
                // a roll changes them.
                rivalBar = rivalReputation;
                playerBar = player.getReputation();
                break;
            case 4:
                // The shelf cursor resets and a new set of workers is created on every visit.
                shelfCursor = 0;
                background = Tools.loadPImage("/scene/jishi.p");
                cardImage = Tools.loadPImage("/newui/ui_001.p");
                priceImage = Tools.loadPImage("/newui/ui_012.p");
                decorIcon = Tools.loadPImage("/newui/zs_icon.p");
                decorImage1 = Tools.loadPImage("/newui/zs_01.p");
                decorImage2 = Tools.loadPImage("/newui/zs_02.p");
                decorImage3 = Tools.loadPImage("/newui/zs_03.p");
                decorImage4 = Tools.loadPImage("/newui/zs_04.p");
                initWorkers();
                break;
            default:
                break;
        }
        // The farm cursor resets on every scene entry. player.configure runs before sceneId
        // changes, so it gets the new id only through its argument.
        cursorX = cursorY = 0;
        player.configure(id);
        sceneId = id;
    }

    /**
     * Creates the array if needed and fills each of its four slots with a new Npc built from that
     * slot's index.
     */
    private void initWorkers() {
        if (workers == null) {
            workers = new Npc[4];
        }

        for (int i = 0; i < 4; i++) {
            workers[i] = new Npc(i);
        }
    }

    private void updateWorkers() {
        for (int i = 0; i < 4; i++) {
            if (workers[i] != null && !workers[i].isActive()) {
                // Each idle worker tries Tools.chance(5) once per update. On success it starts
                // walking and picks a shelf using the shelves, decorations and call-outs.
                if (Tools.chance(5)) {
                    workers[i].startWalk();
                    workers[i].findTarget(shelves, shelfDecorations, shelfCallOuts);
                }
            }
        }
    }

    /**
     * Advances the stage sequence once per update. Stages 0, 2, 3 and 6 wait for keys in
     * handleStageKey instead.
     */
    private void updateStage() {
        switch (stage) {
            case 1:
                stageFrame++;
                if (stageFrame >= stageAnim.getPartCount(1)) {
                    // A random set index chooses the three choice images, whose file names put 0,
                    // 1 and 2 after it.
                    int i = Tools.randomInt(3, true);
                    swFrame0 = null;
                    swFrame1 = null;
                    swFrame2 = null;
                    swFrame0 = Tools.loadPImage("/sw/sw_" + i + "0.p");
                    swFrame1 = Tools.loadPImage("/sw/sw_" + i + "1.p");
                    swFrame2 = Tools.loadPImage("/sw/sw_" + i + "2.p");
                    // The digits start at 0 and 1, so the donation entry opens at 100 coins.
                    stage = 2;
                    thousands = 0;
                    hundreds = 1;
                    stagePose = 0;
                    stageFrame = 0;
                }
                break;
            // Either chosen animation ends after as many updates as pose 1 has parts. The choice
            // images are then dropped and the bars start moving.
            case 4:
                stageFrame++;
                if (stageFrame >= stageAnim.getPartCount(1)) {
                    swFrame0 = null;
                    swFrame1 = null;
                    swFrame2 = null;
                    stage = 5;
                    stagePose = 0;
                    stageFrame = 0;
                }
                break;
            case 5:
                // Once both bars match their targets, the reward for the player's reputation tier
                // is granted and the result is shown.
                if (rivalBar == rivalReputation && playerBar == player.getReputation()) {
                    int i = player.getReputation();
                    // Tiers by the player's reputation. Below 20 gives nothing, 20..39 gives reward
                    // 0, 40..59 reward 1, 60..79 reward 2 and 80 or more reward 3. Each reward is
                    // granted only once, guarded by rewardFlags.
                    if (i >= 20) {
                        if (i >= 80) {
                            if (!player.inventory.hasReward(3)) {
                                player.inventory.addReward(new Reward(3));
                                MainCanvas.showMessage("\u5f97\u5230\u5f00\u5fc3\u5956\u676f");
                            }
                        } else if (i >= 60) {
                            if (!player.inventory.hasReward(2)) {
                                player.inventory.addReward(new Reward(2));
                                MainCanvas.showMessage("\u5f97\u5230\u9ec4\u91d1\u6c34\u58f6");
                            }
                        } else if (i >= 40) {
                            if (!player.inventory.hasReward(1)) {
                                player.inventory.addReward(new Reward(1));
                                MainCanvas.showMessage("\u5f97\u5230\u5e78\u798f\u5587\u53ed");
                            }
                        } else {
                            if (!player.inventory.hasReward(0)) {
                                player.inventory.addReward(new Reward(0));
                                MainCanvas.showMessage("\u5f97\u5230\u5f00\u5fc3\u82b1\u76c6");
                            }
                        }
                    }

                    stage = 6;
                    stagePose = 0;
                    stageFrame = 0;
                    swFrame0 = Tools.loadPImage("/sw/sw_31.p");
                    break;
                }
                // Each bar steps one unit per update toward its target, so a change of 18 takes 18
                // updates.
                if (rivalBar < rivalReputation) {
                    ++rivalBar;
                } else if (rivalBar > rivalReputation) {
                    --rivalBar;
                }
                if (playerBar < player.getReputation()) {
                    ++playerBar;
                } else if (playerBar > player.getReputation()) {
                    --playerBar;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Frees the market workers and the market images. It runs when the market is left.
     */
    private void releaseWorkers() {
        if (workers != null) {
            for (int i = 0; i < 4; i++) {
                if (workers[i] != null) {
                    workers[i].dispose();
                    workers[i] = null;
                }
            }
        }
        cardImage = priceImage = decorImage1 = decorImage2 =
                decorImage3 = decorImage4 = decorIcon = null;
    }

    /**
     * Drops every garden's plants and the scene's images. The quit entry calls it after the game
     * has been saved.
     */
    private void releaseScene() {
        gameTime.pause();

        background = null;
        for (int i = 0; i < 9; i++) {
            plotsA[i] = null;
            plotsB[i] = null;
            plotsC[i] = null;
        }
        backAnim1 = backAnim2 = null;
        System.gc();
    }

    private void releaseSceneAssets() {
        // Cached images are dropped on every switch. clearShelfImage removes single entries from
        // the same cache.
        Tools.imageCache.clear();
        background = null;
        backAnim1 = backAnim2 = null;
        switch (sceneId) {
            case 0:
                for (int i = 0; i < 9; i++) {
                    if (plotsA[i] != null) {
                        // Only plants past stage 0 release their animations here. enterScene
                        // rebuilds the animations of every plant when the garden is entered again.
                        if (plotsA[i].getStage() != 0) {
                            plotsA[i].releaseAnimation();
                        }
                    }
                }
                break;
            case 1:
                for (int i = 0; i < 9; i++) {
                    if (plotsB[i] != null) {
                        if (plotsB[i].getStage() != 0) {
                            plotsB[i].releaseAnimation();
                        }
                    }
                }
                break;
            case 2:
                for (int i = 0; i < 9; i++) {
                    if (plotsC[i] != null) {
                        if (plotsC[i].getStage() != 0) {
                            plotsC[i].releaseAnimation();
                        }
                    }
                }
                break;
            case 3:
                // The stage has no plants, so its animation and overlay images are freed instead.
                stageAnim.release();
                stageAnim = null;
                sliderImage = stageBackImage = frameImage1 = frameImage2 = swFrame1 = swFrame2 =
                        swFrame0 = progressBarImage = null;
                break;
            case 4:
                releaseWorkers();
                break;
            default:
                break;
        }
        System.gc();
    }

    // At three fixed times of an active day a rival may damage one of the owned gardens.
    private void updateSabotage() {
        // Runs only during normal play and while no tower defense is pending.
        if (state == 0 && towerDefensePending == 0) {
            if (!sabotaged) {
                // Each time point is tried once, and only after the earlier ones. With
                // sabotageChecks at 0, reaching 50 does nothing, because only 25 matches.
                if (gameTime.isActiveDay() && (timeOfDay == 25 && sabotageChecks == 0
                        || timeOfDay == 50 && sabotageChecks == 1
                        || timeOfDay == 75 && sabotageChecks == 2)) {
                    sabotageChecks++;
                    // A passed time point is used up whether or not this roll leads to sabotage.
                    if (Tools.randomInt(3, true) == 0) {
                        // Counts the owned gardens. Garden 0 always counts, isDarkRoomOwned adds
                        // garden 1 and isPondOwned adds garden 2.
                        int sceneCount = 1;
                        if (player.isDarkRoomOwned()) {
                            ++sceneCount;
                        }
                        if (player.isPondOwned()) {
                            ++sceneCount;
                        }
                        sabotageGarden = Tools.randomInt(sceneCount, true);
                        // Maps the roll onto an owned garden id. With only one extra garden, any
                        // nonzero roll becomes that garden's id: 1 if isDarkRoomOwned, otherwise 2.
                        // With all three owned, the roll is used as it is.
                        switch (sceneCount) {
                            case 1:
                                sabotageGarden = 0;
                                break;
                            case 2:
                                if (sabotageGarden != 0) {
                                    if (player.isDarkRoomOwned()) {
                                        sabotageGarden = 1;
                                        break;
                                    }
                                    sabotageGarden = 2;
                                }
                                break;
                            default:
                                break;
                        }

                        // A garden on screen is not damaged silently. The warning shows now, and
                        // tower defense starts on a later update.
                        if (sceneId == sabotageGarden) {
                            sabotaged = true;
                            if (PlayerRole.gender == 0) {
                                MainCanvas.showMessage("\u6587\u6587\u8981\u5bf9\u4f60\u7684\u83dc\u5730\u8fdb\u884c\u7834\u574f\uff01");
                            } else {
                                MainCanvas.showMessage("\u9f50\u9f50\u8981\u5bf9\u4f60\u7684\u83dc\u5730\u8fdb\u884c\u7834\u574f\uff01");
                            }
                        } else {
                            // A garden off screen loses Tools.randomInt(3, true) + 1 plants from
                            // its first occupied slots, and a message names the garden.
                            clearPlots(sabotageGarden, Tools.randomInt(3, true) + 1);
                            switch (sabotageGarden) {
                                case 0:
                                    MainCanvas.showMessage("\u9633\u5149\u82b1\u56ed\u906d\u5230\u4e86\u7834\u574f\uff0c\u53bb\u770b\u770b\u5427\uff01");
                                    break;
                                case 1:
                                    MainCanvas.showMessage("\u795e\u79d8\u6697\u5ba4\u906d\u5230\u4e86\u7834\u574f\uff0c\u53bb\u770b\u770b\u5427\uff01");
                                    break;
                                case 2:
                                    MainCanvas.showMessage("\u8bb8\u613f\u6c34\u6c60\u906d\u5230\u4e86\u7834\u574f\uff0c\u53bb\u770b\u770b\u5427\uff01");
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            } else if (sabotaged && MainCanvas.messageBox.isEmpty()) {
                // Reached on the first update after the warning has left the message box. The
                // pending flag then blocks new checks for the rest of the day.
                sabotaged = false;
                towerDefensePending = 1;
                MainCanvas.getInstance().startTowerDefense(Tools.randomInt(3, true));
            }
        }
    }

    /**
     * Advances one frame: game logic for the state, then exactly one key dispatch. The dispatch
     * also runs in overlays, where the clock is paused.
     */
    public void update() {
        switch (state) {
            // Normal play runs the clock, the plants of all gardens and the player, then
            // scene-specific work and the sabotage check.
            case 0:
                updateClock();
                updatePlots();
                player.update(this);

                // Workers are sorted by y before they update, which keeps the draw order right.
                if (sceneId == 4) {
                    sortAndUpdateWorkers();
                    updateWorkers();

                    // The market tutorial's waiting step checks for an arrived worker here, not
                    // on a key press.
                    if (introPending) {
                        checkTutorialDone();
                    }
                } else if (sceneId == 3) {
                    updateStage();
                }
                updateSabotage();
                break;
            // During the tutorial the clock, plants and player keep running so its time-based
            // steps can advance. Workers, the stage and sabotage do not run.
            case 12:
                updateClock();
                updatePlots();
                player.update(this);
                break;
            default:
                break;
        }
        // Keys are read after the logic, so a handler sees the state this update produced.
        dispatchKey();
    }

    /**
     * Draws the scene, then the overlay for the state on top. The market's decoration and pricing
     * overlays, states 9 and 10, are drawn inside drawMarket.
     */
    public void render(Graphics g) {
        switch (sceneId) {
            case 3:
                drawStage(g);
                break;
            case 4:
                drawMarket(g);
                break;
            default:
                drawFarm(g);
                break;
        }
        Tools.resetClip(g);
        // Overlays 1 to 8, 11 and 12 are drawn over the scene, and state 0 adds nothing.
        switch (state) {
            case 1:
                drawMenu(g);
                break;
            case 2:
                drawSeedList(g);
                break;
            case 3:
                drawToolList(g);
                break;
            case 4:
                drawBackdrop(g);
                player.inventory.drawBag(g);
                break;
            case 5:
                drawSeedInfo(g);
                break;
            case 6:
                drawSceneSwitch(g);
                break;
            case 7:
                drawRestConfirm(g);
                break;
            case 8:
                drawBackdrop(g);
                MainCanvas.musicPlayer.drawOptions(g, 2);
                break;
            case 11:
                drawAchievements(g);
                break;
            case 12:
                drawTutorial(g);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the garden tutorial at its first step with the clock stopped.
     */
    private void loadTutorial() {
        state = 12;
        gameTime.pause();
        tutorialStep = 0;
        tutorialImage = Tools.loadPImage("/teach/jc_00.p");
    }

    /**
     * Draws the tip box and picture for the current step. Steps that wait for time draw nothing,
     * so the garden stays visible. The arrow animation runs at half the tick rate.
     */
    private void drawTutorial(Graphics g) {
        Tools.resetClip(g);
        int j = MainCanvas.tickCount >> 1;
        int i = 80;
        final int X = 120;
        // Steps 4, 8, 12, 16 and 21 show an arrow at x 40, 80, 120, 160 and 200. Each comes just
        // before a step that waits for a different key, in the order 256, 1024, 8192, 32768 and
        // 128.
        if (sceneId == 0) {
            switch (tutorialStep) {
                case 0:
                    g.drawImage(UiImages.tipBoxImage, X, i, Graphics.TOP | Graphics.HCENTER);
                    g.drawImage(tutorialImage, X, i + 16, Graphics.TOP | Graphics.HCENTER);
                    UiImages.arrowAction.drawPoseFrame(g, j, 1, 40, 58);
                    break;
                case 1:
                case 20:
                case 24:
                case 25:
                case 26:
                    g.drawImage(UiImages.tipBoxImage, X, i, Graphics.TOP | Graphics.HCENTER);
                    g.drawImage(tutorialImage, X, i + 16, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 4:
                    g.drawImage(UiImages.tipBoxImage, X, i, Graphics.TOP | Graphics.HCENTER);
                    g.drawImage(tutorialImage, X, i + 16, Graphics.TOP | Graphics.HCENTER);
                    UiImages.arrowAction.drawPoseFrame(g, j, 2, 40, 260);
                    break;
                case 8:
                    g.drawImage(UiImages.tipBoxImage, X, i, Graphics.TOP | Graphics.HCENTER);
                    g.drawImage(tutorialImage, X, i + 16, Graphics.TOP | Graphics.HCENTER);
                    UiImages.arrowAction.drawPoseFrame(g, j, 2, 80, 260);
                    break;
                case 12:
                    g.drawImage(UiImages.tipBoxImage, X, i, Graphics.TOP | Graphics.HCENTER);
                    g.drawImage(tutorialImage, X, i + 16, Graphics.TOP | Graphics.HCENTER);
                    UiImages.arrowAction.drawPoseFrame(g, j, 2, 120, 260);
                    break;
                case 16:
                    g.drawImage(UiImages.tipBoxImage, X, i, Graphics.TOP | Graphics.HCENTER);
                    g.drawImage(tutorialImage, X, i + 16, Graphics.TOP | Graphics.HCENTER);
                    UiImages.arrowAction.drawPoseFrame(g, j, 2, 160, 260);
                    break;
                case 21:
                    g.drawImage(UiImages.tipBoxImage, X, i, Graphics.TOP | Graphics.HCENTER);
                    g.drawImage(tutorialImage, X, i + 16, Graphics.TOP | Graphics.HCENTER);
                    UiImages.arrowAction.drawPoseFrame(g, j, 2, 200, 260);
                    break;
                default:
                    break;
            }
        } else if (sceneId == 4) {
            // The market shows tips only on steps 0, 1, 2 and 4. Step 3 plays on with no tip until
            // checkTutorialDone.
            switch (tutorialStep) {
                case 0:
                case 1:
                case 2:
                case 4:
                    g.drawImage(UiImages.tipBoxImage, X, i, Graphics.TOP | Graphics.HCENTER);
                    g.drawImage(tutorialImage, X, i + 16, Graphics.TOP | Graphics.HCENTER);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Called every update through dispatchKey with the last key, so steps that wait on timeOfDay
     * also advance here.
     */
    private void handleTutorialKey(int key) {
        if (sceneId == 0) {
            switch (tutorialStep) {
                // Step 0 plants kind 0 in the first empty slot, which after reset is slot 0. Every
                // later step reads plotsA[0] and acts on plot (0, 0).
                case 0:
                    if (key == 16 || key == 65536) {
                        tutorialImage = null;
                        tutorialImage = Tools.loadPImage("/teach/jc_01.p");
                        plantSeed(0);
                        tutorialStep++;
                    }
                    break;
                case 1:
                    if (key == 16 || key == 65536) {
                        tutorialStep++;
                        gameTime.resume();
                    }
                    break;
                // The care lessons follow one pattern. At a set time a condition is forced on
                // plotsA[0], a little later the clock pauses with a tip, a confirm key moves on,
                // and the matching tool key treats the plot and resumes the clock.
                case 2:
                    if (timeOfDay == 1) {
                        plotsA[0].setHealth(0);
                        tutorialStep++;
                    }
                    break;
                case 3:
                    if (timeOfDay == 4) {
                        tutorialImage = null;
                        tutorialImage = Tools.loadPImage("/teach/jc_02.p");
                        tutorialStep++;
                        gameTime.pause();
                    }
                    break;
                case 4:
                    if (key == 16 || key == 65536) {
                        tutorialStep++;
                    }
                    break;
                case 5:
                    if (key == 256) {
                        player.waterPlot(0, 0);
                        gameTime.resume();
                        tutorialStep++;
                    }
                    break;
                case 6:
                    if (timeOfDay == 6) {
                        plotsA[0].setSecondHealth(0);
                        tutorialStep++;

                        tutorialImage = null;
                        tutorialImage = Tools.loadPImage("/teach/jc_03.p");
                    }
                    break;
                case 7:
                    if (timeOfDay == 8) {
                        tutorialStep++;
                        gameTime.pause();
                    }
                    break;
                case 8:
                    if (key == 16 || key == 65536) {
                        tutorialStep++;
                    }
                    break;
                case 9:
                    if (key == 1024) {
                        player.fertilizePlot(0, 0);
                        gameTime.resume();
                        tutorialStep++;
                    }
                    break;
                case 10:
                    if (timeOfDay == 10) {
                        plotsA[0].chill();
                        tutorialStep++;

                        tutorialImage = null;
                        tutorialImage = Tools.loadPImage("/teach/jc_09.p");
                    }
                    break;
                case 11:
                    if (timeOfDay == 12) {
                        tutorialStep++;
                        gameTime.pause();
                    }
                    break;
                case 12:
                    if (key == 16 || key == 65536) {
                        tutorialStep++;
                    }
                    break;
                case 13:
                    if (key == 8192) {
                        player.removeBugsPlot(0, 0);
                        gameTime.resume();
                        tutorialStep++;
                    }
                    break;
                case 14:
                    if (timeOfDay == 15) {
                        plotsA[0].poison();
                        tutorialStep++;

                        tutorialImage = null;
                        tutorialImage = Tools.loadPImage("/teach/jc_10.p");
                    }
                    break;
                case 15:
                    if (timeOfDay == 17) {
                        tutorialStep++;
                        gameTime.pause();
                    }
                    break;
                case 16:
                    if (key == 16 || key == 65536) {
                        tutorialStep++;
                    }
                    break;
                case 17:
                    if (key == 32768) {
                        player.removeWeedsPlot(0, 0);
                        gameTime.resume();
                        tutorialStep++;
                    }
                    break;
                // At time 20 the plant's ticks are set to 24, and at time 21 to 59. The next step
                // waits until isDone reports true.
                case 18:
                    if (timeOfDay == 20) {
                        tutorialStep++;
                        plotsA[0].setTicks(24);
                    }
                    break;
                case 19:
                    if (timeOfDay == 21) {
                        plotsA[0].setTicks(59);
                    }
                    if (plotsA[0].isDone()) {
                        tutorialImage = null;
                        tutorialImage = Tools.loadPImage("/teach/jc_04.p");
                        gameTime.pause();
                        tutorialStep++;
                    }
                    break;
                case 20:
                    if (key == 16 || key == 65536) {
                        tutorialStep++;
                        tutorialImage = null;
                        tutorialImage = Tools.loadPImage("/teach/jc_05.p");
                    }
                    break;
                case 21:
                    if (key == 16 || key == 65536) {
                        tutorialStep++;
                    }
                    break;
                case 22:
                    if (key == 128) {
                        player.harvestPlot(0, 0);
                        gameTime.resume();
                        tutorialStep++;
                    }
                    break;
                case 23:
                    if (timeOfDay == 25) {
                        tutorialStep++;
                        tutorialImage = null;
                        tutorialImage = Tools.loadPImage("/teach/jc_06.p");
                        gameTime.pause();
                    }
                    break;
                case 24:
                    if (key == 16 || key == 65536) {
                        tutorialStep++;
                        tutorialImage = null;
                        tutorialImage = Tools.loadPImage("/teach/jc_07.p");
                    }
                    break;
                case 25:
                    if (key == 16 || key == 65536) {
                        tutorialStep++;
                        tutorialImage = null;
                        tutorialImage = Tools.loadPImage("/teach/jc_08.p");
                    }
                    break;
                // The last tip hands back to normal play, and setState(0) resumes the clock.
                case 26:
                    if (key == 16 || key == 65536) {
                        tutorialStep++;
                        setState(0);
                    }
                    break;
                default:
                    break;
            }
        } else if (sceneId == 4) {
            // Steps 0 to 2 page through tips, and step 2 then returns to play. The final tip at
            // step 4 closes the tutorial.
            switch (tutorialStep) {
                case 0:
                    if (key == 16 || key == 65536) {
                        tutorialStep++;
                        tutorialImage = null;
                        tutorialImage = Tools.loadPImage("/teach/sj_04.p");
                    }
                    break;
                case 1:
                    if (key == 16 || key == 65536) {
                        tutorialStep++;
                        tutorialImage = null;
                        tutorialImage = Tools.loadPImage("/teach/sj_03.p");
                    }
                    break;
                case 2:
                    if (key == 16 || key == 65536) {
                        tutorialStep++;
                        tutorialImage = null;
                        tutorialImage = Tools.loadPImage("/teach/sj_05.p");
                        // The image for step 4 is loaded here. Step 3 waits in checkTutorialDone
                        // until a worker has arrived, and that check shows it.
                        setState(0);
                    }
                    break;
                case 4:
                    if (key == 16 || key == 65536) {
                        tutorialStep++;
                        tutorialImage = null;
                        setState(0);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Re-enters the tutorial state at market step 3 once any worker has arrived. introPending is
     * cleared so this happens only once.
     */
    private void checkTutorialDone() {
        // hasArrivedWorker reads the workers array, which is filled only once the market is
        // entered, so the check is limited to scene 4.
        if (sceneId == 4) {
            switch (tutorialStep) {
                case 3:
                    if (introPending && hasArrivedWorker()) {
                        state = 12;
                        introPending = false;
                        tutorialStep++;
                        gameTime.pause();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public int getState() {
        return state;
    }

    /**
     * Draws in array order, which sortWorkers keeps by rising y.
     */
    private void drawWorkers(Graphics g) {
        for (int i = 0; i < 4; i++) {
            if (workers[i] != null) {
                workers[i].draw(g);
            }
        }
    }

    private void sortAndUpdateWorkers() {
        // Sorting comes first, so the draw in the same frame uses the new order.
        sortWorkers();
        for (int i = 0; i < 4; i++) {
            if (workers[i] != null) {
                workers[i].update();
            }
        }
    }

    // orders the workers by their y position so that nearer ones are drawn last
    private void sortWorkers() {
        for (int i = 0; i < 4; i++) {
            for (int j = 3; j > i; j--) {
                // Each outer pass i compares slot i with every later slot, starting from the end,
                // and swaps when slot i has the larger y, which leaves the smallest y in slot i.
                // Ys 30, 10, 20, 5 become 5, 10, 20, 30.
                if (workers[i] != null && workers[i].getY() > workers[j].getY()) {
                    Npc temp = workers[i];
                    workers[i] = workers[j];
                    workers[j] = temp;
                }
            }
        }
    }

    /**
     * Cuts the switch image into a grid two cells wide and three high, with plain entries in the
     * right column and highlighted ones in the left. Each garden shows the two other gardens and
     * overlays the highlight for switchChoice.
     */
    private void drawSceneSwitch(Graphics g) {
        int pw = UiImages.sceneSwitchImage.getWidth() >> 1;
        int ph = UiImages.sceneSwitchImage.getHeight() / 3;
        // Shift binds more loosely than minus, so this is (240 - pw) / 2, which centres the box on
        // a 240-pixel width.
        int x = 240 - pw >> 1;
        int y = 240 - ph >> 1;
        switch (sceneId) {
            case 0:
                Tools.drawImageRegion(g, UiImages.sceneSwitchImage, x, y, pw, ph, pw, ph << 1);
                // Draws the plain rows first, then the left-column highlight at the row of the
                // chosen entry.
                Tools.drawImageRegion(g, UiImages.sceneSwitchImage, x, y + switchChoice * ph, 0, ph + switchChoice * ph, pw, ph);
                break;
            // Garden 1 lists gardens 0 and 2, so the plain rows 0 and 2 are drawn and the
            // highlight comes from row 0 or row 2.
            case 1:
                Tools.drawImageRegion(g, UiImages.sceneSwitchImage, x, y, pw, 0, pw, ph);
                Tools.drawImageRegion(g, UiImages.sceneSwitchImage, x, y + ph, pw, ph << 1, pw, ph);
                Tools.drawImageRegion(g, UiImages.sceneSwitchImage, x, y + switchChoice * ph, 0, switchChoice == 0 ? 0 : ph << 1, pw, ph);
                break;
            // Garden 2 lists gardens 0 and 1, the first two rows, so the highlight row equals
            // switchChoice.
            case 2:
                Tools.drawImageRegion(g, UiImages.sceneSwitchImage, x, y, pw, 0, pw, ph << 1);
                Tools.drawImageRegion(g, UiImages.sceneSwitchImage, x, y + switchChoice * ph, 0, switchChoice * ph, pw, ph);
                break;
            default:
                break;
        }
    }

    /**
     * Draws a garden in layers: background and coin count, scenery animations, HUD, plant rows
     * with the player placed between them, effects, cursor, shortcut bar and banner, and then the
     * unripe-harvest dialog over everything.
     */
    private void drawFarm(Graphics g) {
        g.drawImage(background, 0, 0, 0);
        g.drawImage(UiImages.floatingCoin, 240, 0, Graphics.TOP | Graphics.RIGHT);
        Tools.drawNumber(g, UiImages.numberImage, player.inventory.getCoins(), 212, 6, 2);
        Tools.resetClip(g);
        drawScenery(g);
        drawHud(g);
        drawPlotRows(g);
        player.drawEffect(g);
        drawCursorArrow(g);
        drawShortcutBar(g);
        drawDayBanner(g);

        // Drawn last, so the backdrop shades the whole garden under the dialog.
        if (notRipeDialog) {
            drawBackdrop(g);

            Tools.resetClip(g);
            g.drawImage(UiImages.confirmBoxImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
            Tools.drawCenteredString(g, "\u690d\u7269\u5c1a\u672a\u6210\u719f", 120, 0, defaultFont);
            Tools.drawCenteredString(g, "\u786e\u8ba4\u6536\u83b7\uff1f", 145, 0, defaultFont);
        }
    }

    /**
     * Draws the market: background, coins, player, and decorations and goods on four shelves at x
     * 30, 90, 150 and 210. Then come the shelf cursor, the workers, the HUD and the banner,
     * followed by the state 9 or 10 overlay and the removal dialog.
     */
    private void drawMarket(Graphics g) {
        g.drawImage(background, 0, 0, 0);
        g.drawImage(UiImages.floatingCoin, 240, 0, Graphics.TOP | Graphics.RIGHT);
        Tools.drawNumber(g, UiImages.numberImage, player.inventory.getCoins(), 212, 6, 2);
        Tools.resetClip(g);
        player.draw(g);
        Tools.resetClip(g);
        // Decorations are drawn first, so the goods appear in front of them.
        for (int i = 0; i < 4; i++) {
            int y = 200;
            // stage >> 1 turns 2, 4, 6 and 8 into images 1 to 4. handleDecorationKey sets 2 +
            // menuIndex * 2, so decoration 3 gives 8, which draws decorImage4.
            if (shelfDecorations[i] > 0) {
                switch (shelfDecorations[i] >> 1) {
                    case 1:
                        g.drawImage(decorImage1,
                                30 + i * 60, y, Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    case 2:
                        g.drawImage(decorImage2,
                                30 + i * 60, y, Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    case 3:
                        g.drawImage(decorImage3,
                                30 + i * 60, y, Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    case 4:
                        g.drawImage(decorImage4,
                                30 + i * 60, y, Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    default:
                        break;
                }
            }
        }
        // Goods sit at y 159, above the decorations at y 200, on the same x as the cursor arrow.
        for (int i = 0; i < 4; i++) {
            if (shelves[i] != null) {
                if (shelves[i].getType() == 0) {
                    // Plant kinds below 30 use pose 1 and the rest use pose 0.
                    if (shelves[i].getKind() < 30) {
                        ((Plant2) shelves[i]).animation.drawPoseFrame(g,
                                MainCanvas.tickCount, 1,
                                30 + i * 60, 159);
                    } else {
                        ((Plant2) shelves[i]).animation.drawPoseFrame(g,
                                MainCanvas.tickCount, 0,
                                30 + i * 60, 159);
                    }
                } else {
                    ((Reward) shelves[i]).draw(g, 30 + i * 60, 159);
                }
            }
        }
        drawCursorArrow(g);
        // Workers are drawn after the shelves, so they appear in front of them.
        drawWorkers(g);
        Tools.resetClip(g);
        drawHud(g);
        drawDayBanner(g);
        UiImages.shortcutAction.drawActionAt(g, 1, -5, 320);
        // The pricing and decoration overlays belong to the market, so render leaves them to this
        // method.
        if (state == 10) {
            drawBackdrop(g);
            if (pricingMode) {
                g.drawImage(cardImage,
                        120, 160,
                        Graphics.VCENTER | Graphics.HCENTER);

                int y = 160;
                Tools.drawNumber(g, UiImages.numberImage, askingPrice, y, 118, 2);
                Tools.drawNumber(g, UiImages.numberImage, referencePrice, y, 172, 2);

                drawPriceBar(g, y);
            } else {
                player.inventory.drawInventory(g);
            }
        } else if (state == 9) {
            drawDecorationList(g);
        }
        if (removeConfirm) {
            drawBackdrop(g);
            g.drawImage(UiImages.confirmBoxImage,
                    120, 160,
                    Graphics.VCENTER | Graphics.HCENTER);
            Tools.drawCenteredString(g, "\u786e\u8ba4\u4e0b\u67b6\uff1f", 130, 0, defaultFont);
            Tools.drawCenteredString(g, "\u6536\u53d65\u91d1\u5e01\u624b\u7eed\u8d39", 150, 0, defaultFont);
        }
    }

    // shows up to two marks for how far the asking price is below or above the base price
    private void drawPriceBar(Graphics g, int y) {
        // The value passed in serves as the left x of the marks: 160 - 20 gives 140.
        y -= 20;
        // profit is itemWorth divided by askingPrice, in tenths. An offer of 15 at price 10 gives
        // 15, five above par, so two marks of the first frame are drawn (capped at two). An offer
        // of 9 gives 9, so one mark of the second frame is drawn.
        profit = (itemWorth * 10) / askingPrice;

        // The remainder separates an exact match from a near one. Worth 21 at price 20 gives 210 /
        // 20 = 10 remainder 10, which draws one mark of the first frame. Worth 20 at price 20
        // divides exactly and draws the third frame.
        int p = (itemWorth * 10) % askingPrice;
        final int Y = 140;

        int w = priceImage.getWidth() / 3;
        int h = priceImage.getHeight();
        if (profit < 10) {
            for (int i = 0; i < 10 - profit && i < 2; i++) {
                Tools.drawImageRegion(g, priceImage, y + i * w, Y, w, 0, w, h);
            }
        } else if (profit > 10) {
            for (int i = 0; i < profit - 10 && i < 2; i++) {
                Tools.drawImageRegion(g, priceImage, y + i * w, Y, 0, 0, w, h);
            }
        } else if (p != 0) {
            Tools.drawImageRegion(g, priceImage, y, Y, 0, 0, w, h);
        } else {
            Tools.drawImageRegion(g, priceImage, y, Y, w << 1, 0, w, h);
        }
    }

    /**
     * Draws the stage animation and the player, then the view for the current stage, and always
     * the two reputation bars.
     */
    private void drawStage(Graphics g) {
        // stagePose selects the pose. 0 is idle, 1 is the paid animation and 2 the free one.
        stageAnim.drawPoseFrame(g,
                MainCanvas.tickCount >> 1, stagePose,
                0, 320);
        player.draw(g);
        Tools.resetClip(g);
        // Stages 1, 4 and 5 add nothing here, because the animation itself is what shows.
        switch (stage) {
            case 0:
                g.drawImage(UiImages.tipBoxImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(swFrame0, 120, 144, Graphics.VCENTER | Graphics.HCENTER);
                break;

            case 2: {
                int j = 50;
                g.drawImage(UiImages.tipBoxImage, 120, j, Graphics.TOP | Graphics.HCENTER);
                g.drawImage(swFrame0, 120, j + 16, Graphics.TOP | Graphics.HCENTER);
                j += 80;
                g.drawImage(frameImage1, 120, j, Graphics.TOP | Graphics.HCENTER);
                j += 51;
                // The highlight frame moves 31 pixels per option, the same spacing as the two
                // choice images below it.
                g.drawImage(frameImage2, 120, j + stageOption * 31 - 3, Graphics.TOP | Graphics.HCENTER);
                g.drawImage(swFrame1, 120, j, Graphics.TOP | Graphics.HCENTER);
                g.drawImage(swFrame2, 120, j + 31, Graphics.TOP | Graphics.HCENTER);
                break;
            }

            case 3: {
                drawBackdrop(g);
                g.drawImage(stageBackImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
                int j = 30;

                int j1 = 60, k = 151;
                // The slider sits over the selected digit, at x 60 for thousands and x 90 for
                // hundreds. The digits are drawn 16 pixels further right and 9 pixels lower.
                g.drawImage(sliderImage, j1 + digitIndex * 30, k, 0);

                k += 9;
                j1 += 16;
                Tools.drawNumber(g, UiImages.numberImage, thousands, j1, k, 2);
                Tools.drawNumber(g, UiImages.numberImage, hundreds, j1 + 30, k, 2);
                break;
            }

            case 6: {
                int j = 50;
                g.drawImage(UiImages.tipBoxImage, 120, j, Graphics.TOP | Graphics.HCENTER);
                g.drawImage(swFrame0, 120, j + 16, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            default:
                break;
        }

        drawProgressBar(g);
    }

    /**
     * Draws the two reputation bars by clipping one image to each value's share of its width: the
     * player's at y 276 and the rival's 19 pixels lower. The two name labels follow.
     */
    private void drawProgressBar(Graphics g) {
        int pw = progressBarImage.getWidth(), ph = progressBarImage.getHeight();

        // The bar is centred on the 240-pixel width and then shifted 15 pixels right.
        int xx = ((240 - pw) >> 1) - 3 + 18;
        int yy = 276;
        // Values are percentages. The clip shows playerBar percent of the bar's width, so with a
        // 150-pixel bar a value of 40 shows 60 pixels.
        g.setClip(xx, yy, (playerBar * pw) / 100, ph);
        g.drawImage(progressBarImage, xx, yy, 0);

        yy += 19;
        g.setClip(xx, yy, (rivalBar * pw) / 100, ph);
        g.drawImage(progressBarImage, xx, yy, 0);

        xx = 25;
        // The name sheet holds two 14-pixel rows starting at y 0 and y 15. PlayerRole.gender
        // decides which row goes beside the upper bar at y 272.
        if (PlayerRole.gender == 0) {
            Tools.drawImageRegion(g, UiImages.roleNameImage, xx, 272, 0, 0, UiImages.roleNameImage.getWidth(), 14);
            Tools.drawImageRegion(g, UiImages.roleNameImage, xx, 292, 0, 15, UiImages.roleNameImage.getWidth(), 14);
        } else {
            Tools.drawImageRegion(g, UiImages.roleNameImage, xx, 292, 0, 0, UiImages.roleNameImage.getWidth(), 14);
            Tools.drawImageRegion(g, UiImages.roleNameImage, xx, 272, 0, 15, UiImages.roleNameImage.getWidth(), 14);
        }
    }

    /**
     * Draws the current garden's background animations. Dividing tickCount by 4 or 2 runs them at
     * a quarter or half of the tick rate.
     */
    private void drawScenery(Graphics g) {
        switch (sceneId) {
            case 0:
                backAnim1.drawPoseFrame(g,
                        MainCanvas.tickCount >> 2, 0,
                        165, 88);
                backAnim2.drawPoseFrame(g,
                        MainCanvas.tickCount >> 1, 0,
                        112, 60);
                break;
            case 1:
                backAnim1.drawPoseFrame(g,
                        MainCanvas.tickCount >> 1, 0,
                        140, 30);
                break;
            case 2:
                backAnim1.drawPoseFrame(g,
                        MainCanvas.tickCount >> 2,
                        0, 190, 134);
                backAnim2.drawPoseFrame(g,
                        MainCanvas.tickCount >> 1,
                        0, 204, 312);
                break;
            default:
                break;
        }
        Tools.resetClip(g);
    }

    private void drawShortcutBar(Graphics g) {
        UiImages.shortcutAction.drawActionAt(g, 0, -5, 320);
    }

    // the player is drawn between the plot rows so that it overlaps them correctly
    private void drawPlotRows(Graphics g) {
        boolean behind = false;
        int posY = player.getPosY();
        switch (sceneId) {
            case 0:
                // A posY above 212 puts the player after the middle row. At posY 230 slots 0 to 5
                // are drawn, then the player, then slots 6 to 8. At posY 200 the player comes
                // right after slots 0 to 2. All three gardens use the same threshold.
                if (posY > 212) {
                    behind = true;
                }
                break;
            case 1:
                if (posY > 212) {
                    behind = true;
                }
                break;
            case 2:
                if (posY > 212) {
                    behind = true;
                }
                break;
            default:
                break;
        }
        for (int j = 0; j < 3; j++) {
            switch (sceneId) {
                case 0:
                    if (plotsA[j] != null) {
                        plotsA[j].draw(g);
                    }
                    break;
                case 1:
                    if (plotsB[j] != null) {
                        plotsB[j].draw(g);
                    }
                    break;
                case 2:
                    if (plotsC[j] != null) {
                        plotsC[j].draw(g);
                    }
                    break;
                default:
                    break;
            }
        }
        if (!behind) {
            player.draw(g);
        }
        for (int j = 3; j < 6; j++) {
            switch (sceneId) {
                case 0:
                    if (plotsA[j] != null) {
                        plotsA[j].draw(g);
                    }
                    break;
                case 1:
                    if (plotsB[j] != null) {
                        plotsB[j].draw(g);
                    }
                    break;
                case 2:
                    if (plotsC[j] != null) {
                        plotsC[j].draw(g);
                    }
                    break;
                default:
                    break;
            }
        }
        if (behind) {
            player.draw(g);
        }
        for (int j = 6; j < 9; j++) {
            switch (sceneId) {
                case 0:
                    if (plotsA[j] != null) {
                        plotsA[j].draw(g);
                    }
                    break;
                case 1:
                    if (plotsB[j] != null) {
                        plotsB[j].draw(g);
                    }
                    break;
                case 2:
                    if (plotsC[j] != null) {
                        plotsC[j].draw(g);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Updates the plants of all three gardens on every update, not just the garden on screen. A
     * plant is updated only from the array whose garden number its getLane returns. The stage
     * skips this.
     */
    private void updatePlots() {
        if (sceneId != 3) {
            for (int i = 0; i < 9; i++) {
                if (plotsA[i] != null && plotsA[i].getLane() == 0) {
                    plotsA[i].update(this);
                }
                if (plotsB[i] != null && plotsB[i].getLane() == 1) {
                    plotsB[i].update(this);
                }
                if (plotsC[i] != null && plotsC[i].getLane() == 2) {
                    plotsC[i].update(this);
                }
            }
        }
    }

    /**
     * The time marker sits at x 13 + timeOfDay, so times 0 to 100 span the bar between its start
     * and end caps.
     */
    private void drawHud(Graphics g) {
        Tools.resetClip(g);
        int x = 13, y = 18;
        g.drawImage(UiImages.timeBarImage, x, y + 6, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(UiImages.timeBarStartImage, x, y, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(UiImages.timeBarEndImage, x + 100, y, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(UiImages.timeMarkerImage, x + timeOfDay, y, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(UiImages.dayLabelImage, x - 6, y + 16, 0);
        // The weekday image holds seven frames side by side, and gameTime.getDays() picks one.
        int pw = UiImages.weekdayImage.getWidth() / 7;

        Tools.drawImageRegion(g, UiImages.weekdayImage, x + UiImages.dayLabelImage.getWidth(), y + 16,
                gameTime.getDays() * pw, 0, pw, UiImages.weekdayImage.getHeight());
    }

    public void drawDayBanner(Graphics g) {
        if (bannerShown) {
            Tools.resetClip(g);
            // The position advances each time this draws, so the banner moves 6 pixels per frame
            // while it is shown.
            bannerX += 6;
            g.drawImage(UiImages.bannerImage, 240 - bannerX, 80, 0);
        }
    }

    /**
     * Checks only the garden on screen. On the stage or the market no case matches, and the result
     * is false.
     */
    public boolean hasEmptyPlot() {
        for (int i = 0; i < 9; i++) {
            switch (sceneId) {
                case 0:
                    if (plotsA[i] == null) {
                        return true;
                    }
                    break;
                case 1:
                    if (plotsB[i] == null) {
                        return true;
                    }
                    break;
                case 2:
                    if (plotsC[i] == null) {
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    private void updateClock() {
        // GameTime holds the time of day in a static field, and this copy is what the rest of the
        // class reads.
        timeOfDay = GameTime.timeOfDay;
        // The banner is raised when the time equals 90 exactly and stays up until the new day
        // starts.
        if (timeOfDay == 90) {
            bannerShown = true;
        }
        day = gameTime.getDays();

        // Day rollover. clearShelvesOnMarketDay runs before nextDay, so it tests whether the ending
        // day was a market day. startNewDay runs after, so its market-day check is for the new day.
        if (gameTime.isDayOver()) {
            // The shared time is set to 0 before the day advances, so the new day starts at 0.
            GameTime.timeOfDay = 0;
            clearShelvesOnMarketDay();
            gameTime.nextDay();
            gameTime.pause();

            // When isDayZero holds after the advance, the stage opens with the clock still paused
            // and startNewDay is not called. Otherwise the current garden, or the one used before
            // the market, is re-entered, and startNewDay resumes the clock.
            if (gameTime.isDayZero()) {
                enterScene(3);
            } else {
                int id = sceneId;
                if (sceneId == 4) {
                    id = lastSceneId;
                }
                enterScene(id);

                startNewDay();
            }
            // Runs for whichever scene is now current, after enterScene has set sceneId.
            player.resetForScene(sceneId);
        }
    }

    /**
     * Starts a day's play. It resumes the clock, hides the banner, reopens the day's sabotage
     * checks and, on a market day, clears the decorations and call-outs.
     */
    private void startNewDay() {
        gameTime.resume();
        bannerShown = false;
        bannerX = 0;
        towerDefensePending = 0;
        sabotageChecks = 0;
        player.changeReputation(this, 0);
        // A zero value changes nothing except clamping rivalReputation into 0..100.
        addRivalReputation(0);
        if (gameTime.isSpecialDay()) {
            MainCanvas.showMessage("\u4eca\u5929\u662f\u5e02\u96c6\u5f00\u653e\u65e5\uff0c\u53ef\u4ee5\u53bb\u5e02\u96c6\u51fa\u552e\u52b3\u52a8\u6210\u679c\u54e6\uff01");
            for (int k = 0; k < 4; k++) {
                shelfDecorations[k] = 0;
                shelfCallOuts[k] = 0;
            }
        }
    }

    /**
     * Takes the last key and clears it, so each press is handled once. In play the scene picks the
     * handler, and in overlays the state does.
     */
    private void dispatchKey() {
        int key = MainCanvas.getLastKey();
        MainCanvas.clearKeys();
        switch (state) {
            case 0:
                switch (sceneId) {
                    case 3:
                        handleStageKey(key);
                        return;
                    case 4:
                        handleMarketKey(key);
                        return;
                    default:
                        handleFarmKey(key);
                        return;
                }
            case 1:
                handleMenuKey(key);
                break;
            case 2:
                handleSeedListKey(key);
                break;
            case 3:
                handleToolListKey(key);
                break;
            case 4:
                handleBagKey(key);
                break;
            case 5:
                handleSeedInfoKey(key);
                break;
            case 6:
                handleSceneSwitchKey(key);
                break;
            case 7:
                handleRestKey(key);
                break;
            case 8:
                MainCanvas.musicPlayer.handleKey(2, key);
                break;
            case 9:
                handleDecorationKey(key);
                break;
            case 10:
                handlePricingKey(key);
                break;
            case 11:
                handleAchievementsKey(key);
                break;
            case 12:
                handleTutorialKey(key);
                break;
            default:
                break;
        }
    }

    /**
     * Up and down move the cursor within 0..19 without wrapping and keep it inside the visible
     * rows. The back key returns to the menu with the submenu open and resets the list.
     */
    private void handleAchievementsKey(int key) {
        switch (key) {
            case 4:
                achievementCursor--;
                if (achievementCursor < 0) {
                    achievementCursor = 0;
                }
                updateAchievementOffset();
                break;
            case 8:
                achievementCursor++;
                if (achievementCursor > 19) {
                    achievementCursor = 19;
                }
                updateAchievementOffset();
                break;
            case 131072:
                setState(1);
                submenuOpen = true;
                achievementCursor = 0;
                achievementOffset = 0;
                break;
            default:
                break;
        }
    }

    private void drawAchievements(Graphics g) {
        drawBackdrop(g);
        g.drawImage(UiImages.panelImage,
                120, 160,
                Graphics.VCENTER | Graphics.HCENTER);

        final int X = 60, Y = 96;
        final int spacing = 22;

        // Scroll bar for twenty entries with six visible, positioned by achievementOffset.
        Tools.drawProgressBar(g, 178, 102, 100, 0, achievementOffset, 20, 6, UiImages.scrollBarImage);

        // Draws rows achievementOffset to achievementOffset + 6 with the cursor row marked, and
        // puts the return label in the bottom right corner.
        Achievements.drawList(g, X, Y, achievementOffset, achievementOffset + 6, spacing, achievementCursor);
        Tools.drawOutlinedString(g, "\u8fd4\u56de",
                240, 320,
                0,
                -1,
                (byte) 1,
                Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * In the market the arrow points at shelf x 30 + shelfCursor * 60. In a garden it follows the
     * plot grid, giving x 68, 148 or 228 and y 138, 192 or 246.
     */
    private void drawCursorArrow(Graphics g) {
        if (sceneId == 4) {
            UiImages.arrowAction.drawPoseFrame(g,
                    MainCanvas.tickCount, 0,
                    30 + shelfCursor * 60, 172);
        } else {
            UiImages.arrowAction.drawPoseFrame(g,
                    MainCanvas.tickCount, 0,
                    40 + cursorX * 80 + 28, 158 + cursorY * 54 - 20);
        }
    }

    /**
     * Draws the menu column at the bottom left and, when the submenu is open, the submenu column
     * beside it with its own cursor. The stage draws only the backdrop, and the quit confirmation
     * goes on top.
     */
    private void drawMenu(Graphics g) {
        drawBackdrop(g);
        final int spacing = 19;

        switch (sceneId) {
            case 3:
                break;

            case 4: {
                // Cursor steps differ by menu: the market menu has two rows 22 pixels apart, the
                // garden menu six rows 19 apart, and the submenu uses steps of 18.
                int y = 320 - UiImages.marketMenuImage.getHeight() - 8;
                int iconX = (UiImages.subMenuImage.getWidth() - UiImages.subMenuIcons.getWidth()) >> 1;
                int iconY = (UiImages.subMenuImage.getHeight() - UiImages.subMenuIcons.getHeight()) >> 1;
                int x = 0;

                g.drawImage(UiImages.marketMenuImage, x, y, 0);
                g.drawImage(UiImages.marketMenuIcons, x + iconX, y + iconY + 3, 0);
                // With the submenu open, only its cursor is drawn, not the main one.
                if (submenuOpen) {
                    int subX = x + UiImages.menuImage.getWidth();
                    int subY = 320 - UiImages.subMenuImage.getHeight() - 8;
                    g.drawImage(UiImages.subMenuImage, subX, subY, 0);
                    g.drawImage(UiImages.subMenuIcons, subX + iconX, subY + iconY, 0);
                    g.drawImage(UiImages.menuCursorImage, subX + UiImages.menuImage.getWidth() - 6,
                            subY + iconY + submenuIndex * (spacing - 1), 0);
                    break;
                }
                g.drawImage(UiImages.menuCursorImage, UiImages.menuImage.getWidth() - 6,
                        y + iconY + menuRow * (spacing + 3) + 3, 0);
                break;
            }

            default: {
                int y = 320 - UiImages.menuImage.getHeight() - 8;
                int x = 0;
                int iconX = (UiImages.menuImage.getWidth() - UiImages.menuIcons.getWidth()) >> 1;
                int iconY = (UiImages.menuImage.getHeight() - UiImages.menuIcons.getHeight()) >> 1;

                g.drawImage(UiImages.menuImage, x, y, 0);
                g.drawImage(UiImages.menuIcons, x + iconX, y + iconY, 0);

                if (submenuOpen) {
                    int subX = x + UiImages.menuImage.getWidth();
                    int subY = 320 - UiImages.subMenuImage.getHeight() - 8;
                    g.drawImage(UiImages.subMenuImage, subX, subY, 0);
                    g.drawImage(UiImages.subMenuIcons, subX + iconX - 2, subY + iconY, 0);
                    g.drawImage(UiImages.menuCursorImage, subX + UiImages.menuImage.getWidth() - 6,
                            subY + iconY + submenuIndex * (spacing - 1), 0);
                    break;
                }
                g.drawImage(UiImages.menuCursorImage, UiImages.menuImage.getWidth() - 6,
                        y + iconY + menuRow * spacing, 0);
                break;
            }
        }
        // The quit confirmation is drawn over whichever menu layout is shown.
        if (confirmDialog) {
            Tools.resetClip(g);
            g.drawImage(UiImages.confirmBoxImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
            Tools.drawCenteredString(g, "\u786e\u8ba4\u8fd4\u56de\uff1f", 130, 0, defaultFont);
        }
    }

    /**
     * Back closes the innermost layer first: the quit confirmation, then the submenu, then the
     * menu itself. The stage ignores menu keys.
     */
    private void handleMenuKey(int key) {
        switch (sceneId) {
            case 3:
                break;

            // Market menu: row 0 leaves for the garden the player came from, and row 1 opens or
            // runs the submenu.
            case 4:
                switch (key) {
                    case 4:
                        if (submenuOpen) {
                            submenuIndex--;
                            if (submenuIndex < 0) {
                                submenuIndex = 5;
                            }
                            break;
                        }
                        menuRow--;
                        if (menuRow < 0) {
                            menuRow = 1;
                        }
                        break;
                    case 8:
                        if (submenuOpen) {
                            submenuIndex++;
                            if (submenuIndex > 5) {
                                submenuIndex = 0;
                            }
                            break;
                        }
                        menuRow++;
                        if (menuRow > 1) {
                            menuRow = 0;
                        }
                        break;
                    case 16:
                    case 65536:
                        switch (menuRow) {
                            case 0:
                                enterScene(lastSceneId);
                                setState(0);
                                break;
                            case 1:
                                if (!submenuOpen) {
                                    submenuOpen = true;
                                    submenuIndex = 0;
                                    break;
                                }
                                runSubmenuEntry();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 131072:
                        if (confirmDialog) {
                            confirmDialog = false;
                            break;
                        }
                        if (submenuOpen) {
                            submenuOpen = false;
                            submenuIndex = 0;
                            break;
                        }
                        setState(0);
                        resetMenuRow();
                        break;
                    default:
                        break;
                }
                break;

            // Garden menu rows: 0 seed list, 1 tool list, 2 inventory, 3 scene switch, 4 market, 5
            // submenu.
            default:
                switch (key) {
                    case 4:
                        if (submenuOpen) {
                            submenuIndex--;
                            if (submenuIndex < 0) {
                                submenuIndex = 5;
                            }
                            break;
                        }
                        menuRow--;
                        if (menuRow < 0) {
                            menuRow = 5;
                        }
                        break;
                    case 8:
                        if (submenuOpen) {
                            submenuIndex++;
                            if (submenuIndex > 5) {
                                submenuIndex = 0;
                            }
                            break;
                        }
                        menuRow++;
                        if (menuRow > 5) {
                            menuRow = 0;
                        }
                        break;
                    case 16:
                    case 65536:
                        switch (menuRow) {
                            case 0:
                                setState(2);
                                break;
                            case 1:
                                // The tool list shows one row fewer per garden already owned. With
                                // neither garden owned it shows 4 rows, and with both owned it
                                // shows 2.
                                toolRowCount = 4;
                                if (player.isDarkRoomOwned()) {
                                    toolRowCount--;
                                }
                                if (player.isPondOwned()) {
                                    toolRowCount--;
                                }
                                setState(3);
                                break;
                            case 2:
                                setState(4);
                                break;
                            case 3:
                                setState(6);
                                break;
                            case 4:
                                // The market opens only on market days. marketTutorialPending is
                                // cleared on the first visit, so the market tutorial plays only
                                // while it is still true; reset sets it back.
                                if (gameTime.isSpecialDay()) {
                                    enterScene(4);
                                    setState(0);
                                    if (marketTutorialPending) {
                                        marketTutorialPending = false;
                                        state = 12;
                                        tutorialStep = 0;
                                        tutorialImage = null;
                                        tutorialImage = Tools.loadPImage("/teach/sj_01.p");
                                        gameTime.pause();
                                    }
                                    break;
                                }
                                MainCanvas.showMessage("\u5468\u4e8c\u5468\u4e94\u96c6\u5e02\u624d\u5f00\u653e");
                                break;
                            case 5:
                                if (!submenuOpen) {
                                    submenuOpen = true;
                                    submenuIndex = 0;
                                    break;
                                }
                                runSubmenuEntry();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 131072:
                        if (confirmDialog) {
                            confirmDialog = false;
                            break;
                        }
                        if (submenuOpen) {
                            submenuOpen = false;
                            submenuIndex = 0;
                            break;
                        }
                        setState(0);
                        resetMenuRow();
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Carries out the selected submenu entry. Every entry except quit leaves at once for another
     * overlay or screen.
     */
    private void runSubmenuEntry() {
        switch (submenuIndex) {
            // Hands control to the menu screen in its state 6, while this scene stays as it is.
            case 0:
                MainCanvas.setState((byte) 2);
                MainCanvas.getInstance().menuScreen.setState(6);
                break;
            case 1:
                setState(8);
                break;
            // The seed book opens at its first page.
            case 2:
                seedIndex = 0;
                loadSeedInfo();
                setState(5);
                break;
            // Achievements.unlockAll runs with the player before the list opens, and the list
            // starts at the top.
            case 3:
                Achievements.unlockAll(player);
                setState(11);
                achievementCursor = 0;
                achievementOffset = 0;
                break;
            case 4:
                setState(7);
                restPending = true;
                break;
            // Quit takes two presses. The save is written before releaseScene empties every
            // garden, so the plants survive in the saved game.
            case 5:
                if (!confirmDialog) {
                    confirmDialog = true;
                    break;
                }
                submenuOpen = false;
                submenuIndex = 0;
                MainCanvas.getInstance().saveGame();
                confirmDialog = false;
                MainCanvas.getInstance().showLoading(sceneId);
                MainCanvas.setState((byte) 2);
                releaseScene();
                MainCanvas.getInstance().menuScreen.showIntro();
                menuRow = 0;
                setState(0);
                break;
            default:
                break;
        }
    }

    /**
     * Garden keys: the cursor moves within the 3 by 3 grid without wrapping, the tool keys act on
     * the plot under it, and key 128 harvests.
     */
    private void handleFarmKey(int key) {
        switch (key) {
            case 1:
                cursorX--;
                if (cursorX < 0) {
                    cursorX = 0;
                }
                break;
            case 2:
                cursorX++;
                if (cursorX > 2) {
                    cursorX = 2;
                }
                break;
            case 4:
                cursorY--;
                if (cursorY < 0) {
                    cursorY = 0;
                }
                break;
            case 8:
                cursorY++;
                if (cursorY > 2) {
                    cursorY = 2;
                }
                break;
            // Key 16 only confirms the unripe dialog, which harvests the plant early and resumes
            // the clock.
            case 16:
                if (notRipeDialog) {
                    notRipeDialog = false;
                    harvestAtCursor();
                    gameTime.resume();
                }
                break;
            case 128: {
                // A ripe plant is harvested at once, and an unripe one raises the dialog and
                // pauses the clock. An empty slot does nothing.
                int index = cursorY * 3 + cursorX;
                switch (sceneId) {
                    case 0:
                        if (plotsA[index] != null) {
                            if (plotsA[index].isDone()) {
                                harvestAtCursor();
                            } else if (!notRipeDialog) {
                                notRipeDialog = true;
                                gameTime.pause();
                            }
                        }
                        return;
                    case 1:
                        if (plotsB[index] != null) {
                            if (plotsB[index].isDone()) {
                                harvestAtCursor();
                            } else if (!notRipeDialog) {
                                notRipeDialog = true;
                                gameTime.pause();
                            }
                        }
                        return;
                    case 2:
                        if (plotsC[index] != null) {
                            if (plotsC[index].isDone()) {
                                harvestAtCursor();
                            } else if (!notRipeDialog) {
                                notRipeDialog = true;
                                gameTime.pause();
                            }
                        }
                        return;
                    default:
                        return;
                }
            }
            case 256:
                waterAtCursor();
                break;
            case 1024:
                fertilizeAtCursor();
                break;
            case 8192:
                removeBugsAtCursor();
                break;
            case 32768:
                removeWeedsAtCursor();
                break;
            // Key 65536 confirms the dialog when it is up and otherwise opens the menu.
            case 65536:
                if (notRipeDialog) {
                    notRipeDialog = false;
                    harvestAtCursor();
                    gameTime.resume();
                    break;
                }
                setState(1);
                break;
            case 131072:
                if (notRipeDialog) {
                    notRipeDialog = false;
                    gameTime.resume();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Market keys act on the shelf under the cursor. Apart from the dialog keys, they apply only
     * while player.isIdle() holds.
     */
    private void handleMarketKey(int key) {
        switch (key) {
            // The shelf cursor wraps: left from shelf 0 goes to shelf 3.
            case 1:
                if (player.isIdle()) {
                    shelfCursor--;
                    if (shelfCursor < 0) {
                        shelfCursor = 3;
                    }
                }
                break;
            case 2:
                if (player.isIdle()) {
                    shelfCursor++;
                    if (shelfCursor > 3) {
                        shelfCursor = 0;
                    }
                }
                break;
            case 16:
                if (removeConfirm) {
                    gameTime.resume();
                    removeConfirm = false;
                    player.marketAction(shelfCursor, 10);
                }
                break;
            // Removal asks first and pauses the clock. The confirm keys then pass action 10 to the
            // player.
            case 128:
                if (player.isIdle() && shelves[shelfCursor] != null && !removeConfirm) {
                    removeConfirm = true;
                    gameTime.pause();
                }
                break;
            // Placing goods needs at least one item counted by filterVisibleItems and an empty
            // shelf. The player then receives action 11.
            case 256:
                if (player.isIdle()) {
                    if (player.inventory.filterVisibleItems() > 0) {
                        if (shelves[shelfCursor] == null) {
                            player.marketAction(shelfCursor, 11);
                            break;
                        }
                        MainCanvas.showMessage("\u8d27\u67dc\u5df2\u6709\u8d27\u67dc\uff0c\u8bf7\u9009\u5176\u4ed6\u8d27\u67dc");
                        break;
                    }
                    MainCanvas.showMessage("\u6ca1\u6709\u53ef\u51fa\u552e\u7684\u690d\u7269");
                }
                break;
            case 1024:
                if (player.isIdle()) {
                    player.marketAction(shelfCursor, 7);
                }
                break;
            case 8192:
                if (player.isIdle()) {
                    player.marketAction(shelfCursor, 8);
                }
                break;
            case 32768:
                if (player.isIdle()) {
                    // Settlement needs a worker that has arrived at this shelf.
                    if (hasArrivedWorkerAtShelf()) {
                        player.marketAction(shelfCursor, 9);
                        break;
                    }
                    MainCanvas.showMessage("\u6709\u4eba\u8d2d\u4e70\u624d\u80fd\u7ed3\u8d26");
                }
                break;
            // As in the garden, 65536 confirms the removal dialog when it is up and otherwise
            // opens the menu.
            case 65536:
                if (removeConfirm) {
                    gameTime.resume();
                    removeConfirm = false;
                    player.marketAction(shelfCursor, 10);
                    break;
                }
                setState(1);
                break;
            case 131072:
                if (removeConfirm) {
                    gameTime.resume();
                    removeConfirm = false;
                }
                break;
            default:
                break;
        }
    }

    public int getShelfCursor() {
        return shelfCursor;
    }

    /**
     * Stage keys drive the stage sequence. Stages 1, 4 and 5 advance on their own in updateStage
     * and ignore keys.
     */
    private void handleStageKey(int key) {
        switch (stage) {
            case 0:
                if (key != 65536 && key != 16) {
                    break;
                }
                stage = 1;
                stageOption = 0;
                stagePose = 1;
                stageFrame = 0;
                break;
            // Option 1 skips the donation. The bars are pinned to the current values before
            // rollReward changes them, so stage 5 animates the rival's gain and the player's loss.
            case 2:
                switch (key) {
                    case 4:
                        stageOption--;
                        if (stageOption < 0) {
                            stageOption = 1;
                        }
                        break;
                    case 8:
                        stageOption++;
                        if (stageOption > 1) {
                            stageOption = 0;
                        }
                        break;
                    case 16:
                    case 65536:
                        if (stageOption == 0) {
                            stage = 3;
                            break;
                        }
                        stage = 4;
                        stagePose = 2;
                        stageFrame = 0;
                        rivalBar = rivalReputation;
                        playerBar = player.getReputation();
                        rollReward();
                        break;
                    default:
                        break;
                }
                break;
            // Left and right wrap between the two digits, and up raises the chosen digit to at
            // most 9.
            case 3:
                switch (key) {
                    case 1:
                        --digitIndex;
                        if (digitIndex < 0) {
                            digitIndex = 1;
                        }
                        break;
                    case 2:
                        ++digitIndex;
                        if (digitIndex > 1) {
                            digitIndex = 0;
                        }
                        break;
                    case 4:
                        if (digitIndex == 0) {
                            if (thousands < 9) {
                                ++thousands;
                            }
                            break;
                        }
                        if (hundreds < 9) {
                            ++hundreds;
                        }
                        break;
                    // Lowering never lets both digits reach 0. With 1 and 0, lowering thousands
                    // gives 0 and 0, so hundreds is set back to 1 and the amount becomes 100. From
                    // 0 and 1, lowering hundreds also ends at 1.
                    case 8:
                        if (digitIndex == 0) {
                            --thousands;
                            if (thousands <= 0) {
                                thousands = 0;
                                if (hundreds == 0) {
                                    hundreds = 1;
                                }
                            }
                            break;
                        }
                        --hundreds;
                        if (hundreds <= 0) {
                            hundreds = 0;
                            if (thousands == 0) {
                                hundreds = 1;
                            }
                        }
                        break;
                    case 16:
                    case 65536: {
                        // The digits are thousands and hundreds: 2 and 3 make 2300 coins, which
                        // raise the player's reputation by 2300 / 50 = 46. The range is 100
                        // to 9900.
                        int cost = thousands * 1000 + hundreds * 100;
                        if (player.inventory.getCoins() >= cost) {
                            // The bars are pinned before the reputation gain and the rival's roll,
                            // so stage 5 animates both changes. updatePriceScale runs after both
                            // reputations have moved.
                            rivalBar = rivalReputation;
                            playerBar = player.getReputation();
                            PlayerRole.totalDonation += cost;
                            player.inventory.addCoins(-cost);
                            player.changeReputation(this, cost / 50);
                            rollReward();
                            updatePriceScale();
                            stage = 4;
                            stagePose = 1;
                            stageFrame = 0;
                            break;
                        }
                        MainCanvas.showMessage("\u91d1\u5e01\u4e0d\u8db3");
                        break;
                    }
                    // Back returns to the choice and resets the digits to 100.
                    case 131072:
                        stage = 2;
                        stagePose = 0;
                        stageFrame = 0;
                        thousands = 0;
                        hundreds = 1;
                        break;
                    default:
                        break;
                }
                break;
            // Confirm on the result resets the stage for its next visit and returns to the
            // previous scene. setState(0) comes after enterScene, so sceneId is no longer 3 and
            // the clock resumes.
            case 6:
                if (key != 65536 && key != 16) {
                    break;
                }
                stage = 0;
                stageOption = 0;
                stagePose = 0;
                stageFrame = 0;
                thousands = 0;
                hundreds = 1;
                enterScene(lastSceneId);
                setState(0);
                break;
            default:
                break;
        }
    }

    /**
     * Up and down wrap over the four decorations unless a purchase is waiting. The first confirm
     * prices the selection with calcPrice; the second pays and sets the current shelf's
     * decoration, replacing any earlier one.
     */
    private void handleDecorationKey(int key) {
        switch (key) {
            case 4:
                if (!buyConfirm) {
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = 3;
                    }
                }
                break;
            case 8:
                if (!buyConfirm) {
                    menuIndex++;
                    if (menuIndex > 3) {
                        menuIndex = 0;
                    }
                }
                break;
            case 16:
            case 65536:
                if (buyConfirm) {
                    buyConfirm = false;
                    player.inventory.addCoins(-costPending);
                    // Stored before setState(0) closes the list, because setState also resets
                    // menuIndex.
                    shelfDecorations[shelfCursor] = 2 + menuIndex * 2;
                    setState(0);
                    break;
                }
                costPending = calcPrice(decorationPrices[menuIndex]);
                if (player.inventory.getCoins() < costPending) {
                    MainCanvas.showMessage("\u91d1\u5e01\u4e0d\u8db3");
                    break;
                }
                buyConfirm = true;
                break;
            case 131072:
                if (buyConfirm) {
                    buyConfirm = false;
                    break;
                }
                setState(0);
                menuIndex = 0;
                scrollStart = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Shelf pricing. In list mode up and down move the inventory cursor. The first confirm opens
     * the price card for the selected item, up and down then change the price by 1, and the second
     * confirm puts the item on the current shelf.
     */
    private void handlePricingKey(int key) {
        switch (key) {
            case 4:
                if (pricingMode) {
                    ++askingPrice;
                    if (askingPrice > 999) {
                        askingPrice = 999;
                    }
                    break;
                }
                player.inventory.moveCursor(0, 1);
                break;
            case 8:
                if (pricingMode) {
                    --askingPrice;
                    if (askingPrice < 1) {
                        askingPrice = 1;
                    }
                    break;
                }
                player.inventory.moveCursor(1, 1);
                break;
            case 16:
            case 65536: {
                if (pricingMode) {
                    pricingMode = false;
                    Plant p = player.inventory.getSelectedItem();
                    p.setPrice(askingPrice);
                    profit = (itemWorth * 10) / askingPrice;
                    // The item's growth shifts by how far the price is from its worth. Worth 15
                    // priced at 10 gives 15, a change of +5; priced at 20 it gives 7, a change of
                    // -3.
                    p.addGrowth(profit - 10);
                    if (p instanceof Plant2) {
                        ((Plant2) p).loadAnimation();
                    } else {
                        ((Reward) p).loadAnimation();
                    }
                    // The item is placed on the shelf and then taken out of the inventory. Its
                    // animation was loaded above so the market can draw it.
                    shelves[shelfCursor] = p;
                    player.inventory.removeItem(p);
                    MainCanvas.showMessage("\u690d\u7269\u6210\u529f\u4e0a\u67b6");
                    setState(0);
                    break;
                }
                pricingMode = true;
                Plant p = player.inventory.getSelectedItem();
                // Plants of kinds below 30 start at Plant2.BASE_PRICES[kind % 10], so kinds 3, 13
                // and 23 share a price. Higher kinds start at 10, and rewards start at their own
                // getPrice.
                if (p.getType() == 0) {
                    if (p.getKind() < 30) {
                        referencePrice = askingPrice = Plant2.BASE_PRICES[p.getKind() % 10];
                    } else {
                        askingPrice = 10;
                        referencePrice = 10;
                    }
                } else {
                    referencePrice = askingPrice = ((Reward) p).getPrice();
                }
                itemWorth = player.inventory.getSelectedItem().getWorth();
                break;
            }
            // Back leaves the price card for the list, or else closes the overlay and resets the
            // inventory scroll.
            case 131072:
                if (pricingMode) {
                    pricingMode = false;
                    break;
                }
                setState(0);
                player.inventory.resetScroll();
                break;
            default:
                break;
        }
    }

    /**
     * Bag keys: in sell mode up and down move the sell choice, otherwise they move the item cursor
     * of list 0. Back returns to the menu.
     */
    private void handleBagKey(int key) {
        switch (key) {
            case 4:
                if (player.inventory.getSellMode()) {
                    player.inventory.moveChoice(0);
                    break;
                }
                player.inventory.moveCursor(0, 0);
                break;
            case 8:
                if (player.inventory.getSellMode()) {
                    player.inventory.moveChoice(1);
                    break;
                }
                player.inventory.moveCursor(1, 0);
                break;
            case 131072:
                setState(1);
                player.inventory.resetScroll();
                break;
            default:
                break;
        }
    }

    /**
     * Choices 0 and 1 are the two gardens other than the current one. Garden 1 needs
     * isDarkRoomOwned and garden 2 needs isPondOwned, while garden 0 is always open.
     */
    private void handleSceneSwitchKey(int key) {
        switch (key) {
            case 4:
                switchChoice--;
                if (switchChoice < 0) {
                    switchChoice = 1;
                }
                break;
            case 8:
                switchChoice++;
                if (switchChoice > 1) {
                    switchChoice = 0;
                }
                break;
            case 16:
            case 65536:
                // Choice 0 is the lower-numbered other garden: from garden 0 it means garden 1,
                // and from gardens 1 and 2 it means garden 0. Choice 1 is the remaining garden.
                switch (sceneId) {
                    case 0:
                        if (switchChoice == 0) {
                            if (player.isDarkRoomOwned()) {
                                enterScene(1);
                                setState(0);
                                break;
                            }
                            MainCanvas.showMessage("\u9700\u5148\u53bb\u9053\u5177\u5546\u5e97\u4e2d\u8d2d\u4e70\u8be5\u573a\u666f");
                            break;
                        }
                        if (player.isPondOwned()) {
                            enterScene(2);
                            setState(0);
                            break;
                        }
                        MainCanvas.showMessage("\u9700\u5148\u53bb\u9053\u5177\u5546\u5e97\u4e2d\u8d2d\u4e70\u8be5\u573a\u666f");
                        break;
                    case 1:
                        if (switchChoice == 0) {
                            enterScene(0);
                            setState(0);
                            break;
                        }
                        if (player.isPondOwned()) {
                            enterScene(2);
                            setState(0);
                            break;
                        }
                        MainCanvas.showMessage("\u9700\u5148\u53bb\u9053\u5177\u5546\u5e97\u4e2d\u8d2d\u4e70\u8be5\u573a\u666f");
                        break;
                    case 2:
                        if (switchChoice == 0) {
                            enterScene(0);
                            setState(0);
                            break;
                        }
                        if (player.isDarkRoomOwned()) {
                            enterScene(1);
                            setState(0);
                            break;
                        }
                        MainCanvas.showMessage("\u9700\u5148\u53bb\u9053\u5177\u5546\u5e97\u4e2d\u8d2d\u4e70\u8be5\u573a\u666f");
                        break;
                    default:
                        break;
                }
                break;
            case 131072:
                switchChoice = 0;
                setState(1);
                break;
            default:
                break;
        }
    }

    /**
     * Runs as a day ends. If that day was a market day, all goods go back to the inventory and the
     * decorations and call-outs are cleared.
     */
    private void clearShelvesOnMarketDay() {
        if (gameTime.isSpecialDay()) {
            for (int i = 0; i < 4; i++) {
                shelfDecorations[i] = 0;
                shelfCallOuts[i] = 0;
            }
            clearShelves();
        }
    }

    // confirming the rest dialog skips to the next day
    private void handleRestKey(int key) {
        // Back from the market reopens the market menu. From a garden it reopens the menu with the
        // submenu open and menuRow on row 5.
        if (key != 65536 && key != 16) {
            if (key == 131072) {
                if (sceneId == 4) {
                    restPending = false;
                    setState(1);
                } else {
                    submenuOpen = true;
                    menuRow = 5;
                    restPending = false;
                    setState(1);
                }
            }
        } else if (restPending) {
            // A confirmed rest skips the rest of the day. The loading screen shows for 200 ms,
            // then the day advances and the new day starts.
            boolean fromMarket = false;
            int id = sceneId;
            if (sceneId == 4) {
                id = lastSceneId;
                fromMarket = true;
            }
            MainCanvas.getInstance().showLoading(sceneId);
            Tools.sleep(200L);
            // Same order as the rollover in updateClock: clear the shelves for the ending day, then
            // advance, then resume.
            clearShelvesOnMarketDay();
            gameTime.nextDay();
            startNewDay();
            // Here startNewDay resumes the clock first, and entering the stage then pauses it
            // again. Resting in a garden keeps that garden loaded, and resting in the market
            // returns to the garden used before it.
            if (gameTime.isDayZero()) {
                enterScene(3);
            } else if (fromMarket) {
                enterScene(id);
            }
            restPending = false;
            submenuOpen = false;
            submenuIndex = 0;
            resetMenuRow();
            player.resetForScene(sceneId);
            // setState(0) leaves the clock stopped when the day ended on the stage.
            setState(0);
        }
    }

    /**
     * Returning to play resets the list cursors, the menu row and the switch choice, and resumes
     * the clock except on the stage. Any other state pauses the clock.
     */
    public void setState(int state) {
        this.state = state;
        if (state == 0) {
            menuIndex = 0;
            scrollStart = 0;
            menuRow = 0;
            if (sceneId != 3) {
                gameTime.resume();
            }
            switchChoice = 0;
        } else {
            gameTime.pause();
        }
    }

    private void drawRestConfirm(Graphics g) {
        drawBackdrop(g);
        g.drawImage(UiImages.confirmBoxImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
        Tools.drawCenteredString(g, "\u786e\u8ba4\u53bb\u4f11\u606f\uff1f", 130, 0, defaultFont);
    }

    /**
     * Shades the screen by drawing the shade image ten times at 32-pixel steps, from y 0 to y 288.
     */
    public static void drawBackdrop(Graphics g) {
        Tools.resetClip(g);
        for (int i = 0; i < 10; i++) {
            g.drawImage(UiImages.shadeImage, 0, i << 5, 0);
        }
    }

    private void resetMenuRow() {
        menuRow = 0;
    }

    /**
     * Loads the picture and animation for the plant kind on this page. A negative entry in
     * harvestedKinds leaves both null, so the page shows the undiscovered plant.
     */
    private void loadSeedInfo() {
        int index = player.inventory.harvestedKinds[seedIndex];
        if (infoAnim != null) {
            infoAnim.release();
            infoAnim = null;
        }
        infoImage = null;
        if (index >= 0) {
            infoImage = Tools.loadPImage("/font/info_" + index + ".p");
            // Animation files use the kind plus one as two digits, under a folder per block of ten
            // kinds. Kind 12 gives /plant/m2_13 and kind 5 gives /plant/m1_06.
            index++;
            String realPath;
            if (index < 10) {
                realPath = "0" + index;
            } else {
                realPath = "" + index;
            }
            index--;
            realPath = "/plant/m" + (index / 10 + 1) + "_" + realPath;
            infoAnim = ActionSet.load(realPath + ".act", new Image[]{
                            Tools.loadPImage(realPath + ".p")
                    }
            );
        }
    }

    /**
     * Left and right wrap over the 30 pages and reload the page each time. Back returns to the
     * menu and frees the animation.
     */
    private void handleSeedInfoKey(int key) {
        switch (key) {
            case 1:
                seedIndex--;
                if (seedIndex < 0) {
                    seedIndex = 29;
                }
                loadSeedInfo();
                Tools.sleep(20L);
                break;
            case 2:
                seedIndex++;
                if (seedIndex > 29) {
                    seedIndex = 0;
                }
                loadSeedInfo();
                Tools.sleep(20L);
                break;
            case 131072:
                setState(1);
                seedIndex = 0;
                if (infoAnim != null) {
                    infoAnim.release();
                    infoAnim = null;
                }
                break;
            default:
                break;
        }
    }

    private void drawSeedInfo(Graphics g) {
        drawBackdrop(g);

        g.drawImage(UiImages.infoPanelImage,
                120, 178,
                Graphics.VCENTER | Graphics.HCENTER);
        final int x = 75, y = 212, offset = 10;
        // The name sheet holds 30 rows, one per kind, and the harvested kind selects the row.
        if (infoAnim != null) {
            final int width = UiImages.plantNamesImage.getWidth(),
                    height = UiImages.plantNamesImage.getHeight() / 30;
            g.drawImage(infoImage, 120, 156 + offset, 0);
            Tools.drawImageRegion(g, UiImages.plantNamesImage, 240 - width >> 1, 128 + offset, 0,
                    player.inventory.harvestedKinds[seedIndex] * height, width, height);
            infoAnim.drawPoseFrame(g,
                    MainCanvas.tickCount, 1,
                    x, y + offset + 10);
        } else {
            g.drawImage(UiImages.undiscoveredPlantImage,
                    x, y + 8 + offset,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }
        // Page numbers are shown starting from 1.
        Tools.drawNumber(g, UiImages.numberImage, seedIndex + 1,
                120, 238 + offset,
                2);
    }

    /**
     * Draws the seed list: four rows from scrollStart, each with an icon, a name and a price
     * scaled by calcPrice. The coin count follows and, while a purchase waits, the confirmation.
     */
    private void drawSeedList(Graphics g) {
        drawBackdrop(g);
        int ex = 32, ey = 58, space = 10;
        final int rowHeight = 30;

        g.drawImage(UiImages.seedShopTitle, ex + space, ey, 0);
        g.drawImage(UiImages.titleBarImage, 240 - ex - space, ey, Graphics.RIGHT | Graphics.TOP);
        g.drawImage(UiImages.panelImage,
                120, ey + UiImages.titleBarImage.getHeight(),
                Graphics.TOP | Graphics.HCENTER);
        g.drawImage(UiImages.coinPanelImage,
                120, ey + UiImages.titleBarImage.getHeight() + UiImages.panelImage.getHeight() + 2,
                Graphics.TOP | Graphics.HCENTER);

        int listY = ey + UiImages.titleBarImage.getHeight() + 12;
        int iconX = ex + 7;
        // The cursor is drawn relative to the first visible row.
        g.drawImage(UiImages.listCursorImage, 113,
                listY + rowHeight * (menuIndex - scrollStart) + 5,
                Graphics.TOP | Graphics.HCENTER);
        // Scroll bar for seven rows with four visible, positioned by scrollStart.
        Tools.drawProgressBar(g, ex + 148, ey + 58, 100, 0, scrollStart, 7, 4, UiImages.scrollBarImage);
        for (int row = scrollStart; row < scrollStart + 4; row++) {
            // Row 6 is the random-seed entry, drawn with its own icon and a base price of 60.
            if (row != 6) {
                Tools.drawNumber(g, UiImages.numberImage, calcPrice(seedPrices[row]),
                        ex + 136,
                        listY + rowHeight * (row - scrollStart) + 16,
                        2);
                // Each garden owns a block of ten kinds, so garden 1 row 2 shows kind 12, at x 288
                // in the icon strip.
                Tools.drawImageRegion(g, UiImages.seedIconsImage, iconX + 7, listY + 5 + rowHeight * (row - scrollStart),
                        (sceneId * 10 + row) * 24, 0, 24, 24);
            } else {
                Tools.drawImageRegion(g, UiImages.randomSeedImage, iconX + 7, listY + 5 + rowHeight * (row - scrollStart),
                        0, 0, UiImages.randomSeedImage.getWidth(), UiImages.randomSeedImage.getHeight());
                Tools.drawNumber(g, UiImages.numberImage, calcPrice(60),
                        ex + 136,
                        listY + rowHeight * (row - scrollStart) + 16,
                        2);
            }
        }
        int w = UiImages.plantNamesImage.getWidth();
        int height = UiImages.plantNamesImage.getHeight() / 30;
        // Names for rows 0 to 5 come from the plant sheet, one row per kind. The random-seed row
        // takes row 4 of the item names.
        for (int row = scrollStart; row < scrollStart + 4; row++) {
            if (row < 6) {
                Tools.drawImageRegion(g, UiImages.plantNamesImage, (240 - w >> 1) - 4, ey + 55 + (row - scrollStart) * rowHeight,
                        0, height * (sceneId * 10 + row), w, height);
            } else {
                Tools.drawImageRegion(g, UiImages.itemNamesImage, (240 - w >> 1) - 4, ey + 55 + (row - scrollStart) * rowHeight,
                        0, height << 2, w, height);
            }
        }
        Tools.drawNumber(g, UiImages.numberImage, player.inventory.getCoins(),
                120,
                ey + UiImages.titleBarImage.getHeight() + UiImages.panelImage.getHeight() + 8,
                2);
        Tools.resetClip(g);
        // While a purchase waits, the chosen row's icon and name are drawn again inside the
        // confirmation box.
        if (buyConfirm) {
            listY += 14;
            iconX += 18;
            g.drawImage(UiImages.confirmBoxImage,
                    120, 160,
                    Graphics.VCENTER | Graphics.HCENTER);
            Tools.drawCenteredString(g, "\u786e\u8ba4\u8d2d\u4e70\uff1f", 150, 0, defaultFont);
            if (menuIndex != 6) {
                Tools.drawImageRegion(g, UiImages.seedIconsImage, iconX, listY,
                        (sceneId * 10 + menuIndex) * 24, 0, 24, 24);
                // The confirmation reads names with a fixed row height of 26 pixels, so the
                // random-seed name sits at 104.
                Tools.drawImageRegion(g, UiImages.plantNamesImage, iconX + 30, listY, 0, (sceneId * 10 + menuIndex) * 26, 84, 26);
            } else {
                Tools.drawImageRegion(g, UiImages.randomSeedImage, iconX + 2, listY, 0, 0,
                        UiImages.randomSeedImage.getWidth(), UiImages.randomSeedImage.getHeight());
                Tools.drawImageRegion(g, UiImages.itemNamesImage, iconX + 30, listY, 0, 104, 84, 26);
            }
        }
    }

    /**
     * Draws the tool list: title, the cursor on the selected row, up to four rows of name, icon
     * and scaled price, the coin count and, while a purchase waits, the confirmation.
     */
    private void drawToolList(Graphics g) {
        drawBackdrop(g);
        int ex = 32, ey = 58, space = 10;
        final int rowHeight = 30;

        g.drawImage(UiImages.toolShopTitle, ex + space, ey, 0);
        g.drawImage(UiImages.titleBarImage, 240 - ex - space, ey, Graphics.RIGHT | Graphics.TOP);
        g.drawImage(UiImages.panelImage,
                120, ey + UiImages.titleBarImage.getHeight(),
                Graphics.TOP | Graphics.HCENTER);
        g.drawImage(UiImages.coinPanelImage,
                120, ey + UiImages.titleBarImage.getHeight() + UiImages.panelImage.getHeight() + 2,
                Graphics.TOP | Graphics.HCENTER);

        int listY = ey + UiImages.titleBarImage.getHeight() + 12;
        int iconX = ex + 7;
        g.drawImage(UiImages.listCursorImage, 113,
                listY + rowHeight * menuIndex + 5,
                Graphics.TOP | Graphics.HCENTER);
        int w = UiImages.plantNamesImage.getWidth();
        int height = UiImages.plantNamesImage.getHeight() / 30;
        g.setColor(0);
        // The first two rows are labelled for five units, matching the Supply(menuIndex, 5) that
        // handleToolListKey adds.
        for (int i = 0; i < 2; i++) {
            g.drawString("X5", 135, ey + 63 + i * rowHeight, 0);
        }
        // toolRowCount hides the garden rows already owned. When garden 1 is owned, row 2 shows the
        // second garden at the row 3 price.
        for (int i = 0; i < toolRowCount; i++) {
            switch (i) {
                case 0:
                case 1:
                    Tools.drawImageRegion(g, UiImages.itemNamesImage, (240 - w >> 1) - 4, ey + 55 + i * rowHeight, 0, height * i, w, height);
                    break;
                case 2:
                    if (!player.isDarkRoomOwned()) {
                        Tools.drawImageRegion(g, UiImages.itemNamesImage, (240 - w >> 1) - 4, ey + 55 + i * rowHeight, 0, height * i, w, height);
                        break;
                    }
                    Tools.drawImageRegion(g, UiImages.itemNamesImage, (240 - w >> 1) - 4, ey + 55 + 2 * rowHeight, 0, height * 3, w, height);
                    break;
                case 3:
                    Tools.drawImageRegion(g, UiImages.itemNamesImage, (240 - w >> 1) - 4, ey + 55 + 3 * rowHeight, 0, height * 3, w, height);
                    break;
                default:
                    break;
            }
        }
        Tools.resetClip(g);
        g.drawImage(UiImages.scrollBarImage, ex + 148, ey + 158, 0);
        iconX += 7;
        listY += 5;

        for (int i = 0; i < toolRowCount; i++) {
            switch (i) {
                case 0:
                    Tools.drawImageRegion(g, UiImages.toolIconsImage, iconX, listY + rowHeight * i, 0, 0, 24, 24);
                    Tools.drawNumber(g, UiImages.numberImage, calcPrice(toolPrices[i]),
                            ex + 136, listY + rowHeight * i + 10, 2);
                    break;
                case 1:
                    Tools.drawImageRegion(g, UiImages.toolIconsImage, iconX, listY + rowHeight * i, 24, 0, 24, 24);
                    Tools.drawNumber(g, UiImages.numberImage, calcPrice(toolPrices[i]),
                            ex + 136, listY + rowHeight * i + 10, 2);
                    break;
                case 2:
                    if (!player.isDarkRoomOwned()) {
                        Tools.drawImageRegion(g, UiImages.toolIconsImage, iconX, listY + rowHeight * i, 72, 0, 24, 24);
                        Tools.drawNumber(g, UiImages.numberImage, calcPrice(toolPrices[i]),
                                ex + 136, listY + rowHeight * i + 10, 2);
                        break;
                    }
                    // With garden 1 owned, row 2 takes garden 2's icon at x 48 and its price from
                    // toolPrices[3].
                    Tools.drawImageRegion(g, UiImages.toolIconsImage, iconX, listY + rowHeight * i, 48, 0, 24, 24);
                    Tools.drawNumber(g, UiImages.numberImage, calcPrice(toolPrices[3]),
                            ex + 136, listY + rowHeight * i + 10, 2);
                    break;
                case 3:
                    Tools.drawImageRegion(g, UiImages.toolIconsImage, iconX, listY + rowHeight * i, 48, 0, 24, 24);
                    Tools.drawNumber(g, UiImages.numberImage, calcPrice(toolPrices[i]),
                            ex + 136, listY + rowHeight * i + 10, 2);
                    break;
                default:
                    break;
            }
        }
        Tools.drawNumber(g, UiImages.numberImage, player.inventory.getCoins(),
                120,
                ey + UiImages.titleBarImage.getHeight() + UiImages.panelImage.getHeight() + 8,
                2);
        Tools.resetClip(g);
        // The confirmation uses the same row mapping as the list, so row 2 shows garden 1 or
        // garden 2 depending on ownership.
        if (buyConfirm) {
            g.drawImage(UiImages.confirmBoxImage,
                    120, 160,
                    Graphics.VCENTER | Graphics.HCENTER);
            Tools.drawCenteredString(g, "\u786e\u8ba4\u8d2d\u4e70\uff1f", 150, 0, defaultFont);
            iconX += 14;
            listY += 10;
            switch (menuIndex) {
                case 0:
                    Tools.drawImageRegion(g, UiImages.toolIconsImage, iconX, listY, 0, 0, 24, 24);
                    Tools.drawImageRegion(g, UiImages.itemNamesImage, iconX + 30, listY, 0, 0, 84, 26);
                    break;
                case 1:
                    Tools.drawImageRegion(g, UiImages.toolIconsImage, iconX, listY, 24, 0, 24, 24);
                    Tools.drawImageRegion(g, UiImages.itemNamesImage, iconX + 30, listY, 0, 26, 84, 26);
                    break;
                case 2:
                    if (!player.isDarkRoomOwned()) {
                        Tools.drawImageRegion(g, UiImages.toolIconsImage, iconX, listY, 72, 0, 24, 24);
                        Tools.drawImageRegion(g, UiImages.itemNamesImage, iconX + 30, listY, 0, 52, 84, 26);
                        break;
                    }
                    Tools.drawImageRegion(g, UiImages.toolIconsImage, iconX, listY, 48, 0, 24, 24);
                    Tools.drawImageRegion(g, UiImages.itemNamesImage, iconX + 30, listY, 0, 78, 84, 26);
                    break;
                case 3:
                    Tools.drawImageRegion(g, UiImages.toolIconsImage, iconX, listY, 48, 0, 24, 24);
                    Tools.drawImageRegion(g, UiImages.itemNamesImage, iconX + 30, listY, 0, 78, 84, 26);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws the four market decorations with icons, names and scaled prices, then the coin count
     * and the purchase confirmation.
     */
    private void drawDecorationList(Graphics g) {
        drawBackdrop(g);
        int ex = 32, ey = 58;
        final int rowHeight = 30;

        g.drawImage(UiImages.titleBarImage, 120, ey, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(UiImages.panelImage,
                120, ey + UiImages.titleBarImage.getHeight(),
                Graphics.TOP | Graphics.HCENTER);
        g.drawImage(UiImages.coinPanelImage,
                120, ey + UiImages.titleBarImage.getHeight() + UiImages.panelImage.getHeight() + 2,
                Graphics.TOP | Graphics.HCENTER);

        int listY = ey + UiImages.titleBarImage.getHeight() + 12;
        int iconX = ex + 7;
        g.drawImage(UiImages.listCursorImage, 113,
                listY + rowHeight * menuIndex + 5,
                Graphics.TOP | Graphics.HCENTER);
        g.drawImage(UiImages.scrollBarImage, ex + 148, ey + 158, 0);
        iconX += 7;
        listY += 5;
        int w = UiImages.decorNamesImage.getWidth();
        int height = UiImages.decorNamesImage.getHeight() >> 2;
        // Decoration i uses icon frame 24 * i and name row i of four equal rows.
        for (int i = 0; i < 4; i++) {
            Tools.drawImageRegion(g, decorIcon, iconX, listY + rowHeight * i, 0 + 24 * i, 0, 24, 24);
            Tools.drawImageRegion(g, UiImages.decorNamesImage, iconX + 26, listY + rowHeight * i, 0, height * i, w, height);
            Tools.drawNumber(g, UiImages.numberImage, calcPrice(decorationPrices[i]),
                    ex + 136,
                    listY + rowHeight * i + 10,
                    2);
        }

        Tools.drawNumber(g, UiImages.numberImage, player.inventory.getCoins(),
                120,
                ey + UiImages.titleBarImage.getHeight() + UiImages.panelImage.getHeight() + 8,
                2);

        Tools.resetClip(g);
        if (buyConfirm) {
            g.drawImage(UiImages.confirmBoxImage,
                    120, 160,
                    Graphics.VCENTER | Graphics.HCENTER);
            Tools.drawCenteredString(g, "\u786e\u8ba4\u8d2d\u4e70\uff1f", 150, 0, defaultFont);
            iconX += 14;
            listY += 10;
            Tools.drawImageRegion(g, decorIcon, iconX, listY, 24 * menuIndex, 0, 24, 24);
            Tools.drawImageRegion(g, UiImages.decorNamesImage, iconX + 30, listY, 0, menuIndex * 26, 84, 26);
        }
    }

    // keeps the seed list cursor inside the four visible rows
    private void updateSeedListScroll() {
        // menuIndex 4 gives scrollStart 2, which shows rows 2 to 5 with the cursor third. Indexes
        // 5 and 6 both give 3, which shows rows 3 to 6.
        if (menuIndex <= 2) {
            scrollStart = 0;
        } else if (menuIndex >= 5) {
            scrollStart = 3;
        } else {
            scrollStart = menuIndex - 2;
        }
    }

    /**
     * Up and down move through rows 0 to 6 without wrapping. A purchase is priced at the first
     * confirm and bought at the second.
     */
    private void handleSeedListKey(int key) {
        switch (key) {
            case 4:
                if (!buyConfirm) {
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = 0;
                    }
                    updateSeedListScroll();
                }
                break;
            case 8:
                if (!buyConfirm) {
                    menuIndex++;
                    if (menuIndex > 6) {
                        menuIndex = 6;
                    }
                    updateSeedListScroll();
                }
                break;
            case 16:
            case 65536:
                if (buyConfirm) {
                    buyConfirm = false;
                    // Coins are taken only when the garden has an empty slot, so a full garden
                    // costs nothing. The seed goes into the first empty slot, and garden 2 row 3
                    // plants kind 23.
                    if (hasEmptyPlot()) {
                        player.inventory.addCoins(-costPending);
                        // the last entry plants a random seed of this scene
                        plantSeed(menuIndex < 6 ? menuIndex + sceneId * 10 : Tools.randomInt(10, true) + sceneId * 10);
                        MainCanvas.showMessage("\u8d2d\u4e70\u6210\u529f\uff0c\u5e76\u6210\u529f\u79cd\u690d\uff01");
                        if (menuIndex == 6) {
                            PlayerRole.randomSeedsBought++;
                        }
                        break;
                    }
                    MainCanvas.showMessage("\u5df2\u7ecf\u79cd\u6ee1\u690d\u7269\u4e86\u54e6\uff0c\u4e0d\u80fd\u518d\u79cd\u4e0b\u65b0\u7684\u690d\u7269\u4e86\uff01");
                    break;
                }
                // Rows 0 to 5 use seedPrices and row 6 uses 60, all through calcPrice.
                costPending = calcPrice(menuIndex < 6 ? (int) seedPrices[menuIndex] : 60);
                if (player.inventory.getCoins() < costPending) {
                    MainCanvas.showMessage("\u91d1\u5e01\u4e0d\u8db3");
                    break;
                }
                buyConfirm = true;
                break;
            case 131072:
                if (buyConfirm) {
                    buyConfirm = false;
                    break;
                }
                setState(1);
                menuIndex = 0;
                scrollStart = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Tool list keys: rows stop at 0 and at toolRowCount - 1. The first confirm prices the row and
     * the second buys it.
     */
    private void handleToolListKey(int key) {
        switch (key) {
            case 4:
                if (!buyConfirm) {
                    --menuIndex;
                    if (menuIndex < 0) {
                        menuIndex = 0;
                    }
                }
                break;
            case 8:
                if (!buyConfirm) {
                    ++menuIndex;
                    if (menuIndex > toolRowCount - 1) {
                        menuIndex = toolRowCount - 1;
                    }
                }
                break;
            case 16:
            case 65536: {
                if (buyConfirm) {
                    buyConfirm = false;
                    player.inventory.addCoins(-costPending);
                    // Rows 0 and 1 add five units of the matching supply.
                    if (menuIndex < 2) {
                        player.inventory.addSupply(new Supply(menuIndex, 5));
                        break;
                    }
                    // Row 2 buys garden 1 when it is missing and garden 2 otherwise, and row 3
                    // buys garden 2. Each garden purchase shortens the list by one and moves the
                    // cursor to 0, so the cursor stays inside the list.
                    if (menuIndex == 2) {
                        if (player.isDarkRoomOwned()) {
                            player.setPondOwned(true);
                            toolRowCount--;
                            menuIndex = 0;
                            break;
                        }
                        player.setDarkRoomOwned(true);
                        toolRowCount--;
                        menuIndex = 0;
                        break;
                    }
                    player.setPondOwned(true);
                    toolRowCount--;
                    menuIndex = 0;
                    break;
                }
                // Row 2 is priced as garden 2 once garden 1 is owned, matching what the second
                // confirm buys.
                int index = menuIndex;
                if (menuIndex == 2 && player.isDarkRoomOwned()) {
                    index = 3;
                }
                costPending = calcPrice(toolPrices[index]);
                if (player.inventory.getCoins() < costPending) {
                    MainCanvas.showMessage("\u91d1\u5e01\u4e0d\u8db3");
                    break;
                }
                buyConfirm = true;
                break;
            }
            case 131072:
                if (buyConfirm) {
                    buyConfirm = false;
                    break;
                }
                setState(1);
                menuIndex = 0;
                scrollStart = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Puts a new plant of the given kind in the first empty slot of the garden on screen, with row
     * i / 3 and column i % 3. With no empty slot, or on the stage or the market, nothing happens.
     */
    private void plantSeed(int index) {
        for (int i = 0; i < 9; i++) {
            switch (sceneId) {
                case 0:
                    if (plotsA[i] == null) {
                        plotsA[i] = new Plant2(index, sceneId, i / 3, i % 3, 1);
                        return;
                    }
                    break;
                case 1:
                    if (plotsB[i] == null) {
                        plotsB[i] = new Plant2(index, sceneId, i / 3, i % 3, 1);
                        return;
                    }
                    break;
                case 2:
                    if (plotsC[i] == null) {
                        plotsC[i] = new Plant2(index, sceneId, i / 3, i % 3, 1);
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The four tool wrappers and harvestAtCursor pass the cursor to the player as (row, col) =
     * (cursorY, cursorX).
     */
    private void waterAtCursor() {
        player.waterPlot(cursorY, cursorX);
    }

    private void fertilizeAtCursor() {
        player.fertilizePlot(cursorY, cursorX);
    }

    private void removeBugsAtCursor() {
        player.removeBugsPlot(cursorY, cursorX);
    }

    private void removeWeedsAtCursor() {
        player.removeWeedsPlot(cursorY, cursorX);
    }

    /**
     * The index is row * 3 + col, as in plantSeed and the farm cursor. On the stage and market
     * scenes it returns null.
     */
    public Plant2 getPlot(int row, int col) {
        int index = row * 3 + col;
        switch (sceneId) {
            case 0:
                return plotsA[index];
            case 1:
                return plotsB[index];
            case 2:
                return plotsC[index];
            default:
                return null;
        }
    }

    /**
     * Empties one slot of the garden on screen, using the same row * 3 + col index. It does
     * nothing on the stage or the market.
     */
    public void clearPlot(int row, int col) {
        int index = row * 3 + col;
        switch (sceneId) {
            case 0:
                plotsA[index] = null;
                break;
            case 1:
                plotsB[index] = null;
                break;
            case 2:
                plotsC[index] = null;
                break;
            default:
                break;
        }
    }

    private void harvestAtCursor() {
        player.harvestPlot(cursorY, cursorX);
    }

    /**
     * Checks the garden given, not the one on screen.
     */
    public boolean hasPlotsOfType(int garden) {
        // Scans all nine slots of the given garden and reports whether any is occupied. An id
        // outside 0..2 gives false.
        boolean found = false;
        for (int i = 0; i < 9; i++) {
            switch (garden) {
                case 0:
                    if (plotsA[i] != null) {
                        found = true;
                    }
                    break;
                case 1:
                    if (plotsB[i] != null) {
                        found = true;
                    }
                    break;
                case 2:
                    if (plotsC[i] != null) {
                        found = true;
                    }
                    break;
                default:
                    break;
            }
        }
        return found;
    }

    /**
     * Empties up to count plants of the given garden in slot order. With plants in slots 1, 4 and
     * 7 and a count of 2, slots 1 and 4 are cleared. The count is compared only after a removal,
     * so one plant goes even when count is 0.
     */
    public void clearPlots(int garden, int count) {
        int c = 0;
        for (int i = 0; i < 9; i++) {
            switch (garden) {
                case 0:
                    if (plotsA[i] != null) {
                        plotsA[i] = null;
                        ++c;
                        if (c >= count) {
                            return;
                        }
                    }
                    break;
                case 1:
                    if (plotsB[i] != null) {
                        plotsB[i] = null;
                        ++c;
                        if (c >= count) {
                            return;
                        }
                    }
                    break;
                case 2:
                    if (plotsC[i] != null) {
                        plotsC[i] = null;
                        ++c;
                        if (c >= count) {
                            return;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Applies a treatment to one plot of the garden on screen: action 2 calls restoreHealth, 3
     * restoreSecondHealth, 4 cureChill and 5 curePoison. Empty plots, other actions and the stage
     * or market are ignored.
     */
    public void plotAction(int row, int col, int action) {
        switch (sceneId) {
            case 0:
                switch (action) {
                    case 2:
                        if (plotsA[row * 3 + col] != null) {
                            plotsA[row * 3 + col].restoreHealth();
                        }
                        break;
                    case 3:
                        if (plotsA[row * 3 + col] != null) {
                            plotsA[row * 3 + col].restoreSecondHealth();
                        }
                        break;
                    case 4:
                        if (plotsA[row * 3 + col] != null) {
                            plotsA[row * 3 + col].cureChill();
                        }
                        break;
                    case 5:
                        if (plotsA[row * 3 + col] != null) {
                            plotsA[row * 3 + col].curePoison();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (action) {
                    case 2:
                        if (plotsB[row * 3 + col] != null) {
                            plotsB[row * 3 + col].restoreHealth();
                        }
                        break;
                    case 3:
                        if (plotsB[row * 3 + col] != null) {
                            plotsB[row * 3 + col].restoreSecondHealth();
                        }
                        break;
                    case 4:
                        if (plotsB[row * 3 + col] != null) {
                            plotsB[row * 3 + col].cureChill();
                        }
                        break;
                    case 5:
                        if (plotsB[row * 3 + col] != null) {
                            plotsB[row * 3 + col].curePoison();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (action) {
                    case 2:
                        if (plotsC[row * 3 + col] != null) {
                            plotsC[row * 3 + col].restoreHealth();
                        }
                        break;
                    case 3:
                        if (plotsC[row * 3 + col] != null) {
                            plotsC[row * 3 + col].restoreSecondHealth();
                        }
                        break;
                    case 4:
                        if (plotsC[row * 3 + col] != null) {
                            plotsC[row * 3 + col].cureChill();
                        }
                        break;
                    case 5:
                        if (plotsC[row * 3 + col] != null) {
                            plotsC[row * 3 + col].curePoison();
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    public int getSceneId() {
        return sceneId;
    }

    /**
     * Reads a saved game into the singleton, following save's order field for field. After any
     * exception the error is printed and the partly filled scene is returned. enterScene then
     * loads the images for the saved scene.
     */
    public static GameScene load(DataInputStream ds) {
        GameScene gs = GameScene.getInstance();
        try {
            // The player loaded here replaces the reference taken in the constructor.
            gs.player = PlayerRole.load(ds);
            gs.sceneId = ds.readInt();
            gs.lastSceneId = ds.readInt();
            gs.timeOfDay = ds.readInt();
            gs.day = ds.readInt();
            gs.priceScale = ds.readInt();
            gs.rivalReputation = ds.readInt();
            marketTutorialPending = ds.readBoolean();
            introPending = ds.readBoolean();
            towerTutorialPending = ds.readBoolean();
            gs.sabotageChecks = ds.readInt();
            gs.towerDefensePending = ds.readInt();
            for (int i = 0; i < 4; i++) {
                gs.shelfDecorations[i] = ds.readInt();
                gs.shelfCallOuts[i] = ds.readInt();
                // Each shelf has a presence flag and then a type marker: 0 means a Plant2,
                // anything else a Reward. Shelved goods load their animations because the market
                // draws them.
                if (ds.readBoolean()) {
                    if (ds.readInt() == 0) {
                        gs.shelves[i] = Plant2.load(ds);
                        ((Plant2) gs.shelves[i]).loadAnimation();
                    } else {
                        gs.shelves[i] = Reward.load(ds);
                        ((Reward) gs.shelves[i]).loadAnimation();
                    }
                }
            }
            // The clock state comes after the shelves and before the plants, as in save.
            gs.gameTime = GameTime.load(ds);
            // Plant slots are interleaved per index: A, B and C for slot 0, then for slot 1, and
            // so on. A false flag leaves the slot as it is.
            for (int i = 0; i < 9; i++) {
                if (ds.readBoolean()) {
                    gs.plotsA[i] = Plant2.load(ds);
                }
                if (ds.readBoolean()) {
                    gs.plotsB[i] = Plant2.load(ds);
                }
                if (ds.readBoolean()) {
                    gs.plotsC[i] = Plant2.load(ds);
                }
            }
            // enterScene sees sceneId already set to the saved id. Unless that id is 4, it
            // overwrites the lastSceneId just read with that same id.
            gs.enterScene(gs.sceneId);
        } catch (Exception e) {
            System.out.println(e);
            System.out.println("read scene error");
        }
        return gs;
    }

    /**
     * Writes the scene in the order load reads it. An IOException is printed and the rest of the
     * write is skipped.
     */
    public void save(DataOutputStream ds) {
        try {
            player.save(ds);
            ds.writeInt(sceneId);
            ds.writeInt(lastSceneId);
            ds.writeInt(timeOfDay);
            ds.writeInt(day);
            ds.writeInt(priceScale);
            ds.writeInt(rivalReputation);
            ds.writeBoolean(marketTutorialPending);
            ds.writeBoolean(introPending);
            ds.writeBoolean(towerTutorialPending);
            ds.writeInt(sabotageChecks);
            ds.writeInt(towerDefensePending);
            // Per shelf: the decoration, the call-out, a presence flag, then the type marker 0 or
            // 1 and the item itself.
            for (int i = 0; i < 4; i++) {
                ds.writeInt(shelfDecorations[i]);
                ds.writeInt(shelfCallOuts[i]);
                if (shelves[i] != null) {
                    ds.writeBoolean(true);
                    if (shelves[i].getType() == 0) {
                        ds.writeInt(0);
                        ((Plant2) shelves[i]).save(ds);
                    } else {
                        ds.writeInt(1);
                        ((Reward) shelves[i]).save(ds);
                    }
                } else {
                    ds.writeBoolean(false);
                }
            }
            gameTime.save(ds);
            // Slot triples per index, each plant preceded by a presence flag.
            for (int i = 0; i < 9; i++) {
                if (plotsA[i] != null) {
                    ds.writeBoolean(true);
                    plotsA[i].save(ds);
                } else {
                    ds.writeBoolean(false);
                }
                if (plotsB[i] != null) {
                    ds.writeBoolean(true);
                    plotsB[i].save(ds);
                } else {
                    ds.writeBoolean(false);
                }
                if (plotsC[i] != null) {
                    ds.writeBoolean(true);
                    plotsC[i].save(ds);
                } else {
                    ds.writeBoolean(false);
                }
            }
        } catch (IOException e) {
            System.out.println("save scene error");
            System.out.println(e);
        }
    }

    /**
     * Marks the current shelf, so workers choosing a target see the mark in shelfCallOuts.
     */
    public void callOutShelf() {
        shelfCallOuts[shelfCursor] = 2;
    }

    /**
     * Pays out the current shelf's sale value less a 5-coin fee, so a sale value of 30 brings 25.
     * The shelf is emptied, and the first active worker aimed at it has resetState called.
     */
    public void settleShelf() {
        int c = shelves[shelfCursor].getSaleValue() - 5;
        player.inventory.addCoins(c);
        // Must run before the shelf is cleared, because clearShelfImage reads shelves[shelfCursor].
        clearShelfImage();
        shelves[shelfCursor] = null;
        for (int i = 0; i < 4; i++) {
            if (workers[i].isActive() && workers[i].getTargetIndex() == shelfCursor) {
                workers[i].resetState();
                break;
            }
        }
        MainCanvas.showMessage("\u6263\u96645\u91d1\u5e01\u624b\u7eed\u8d39\uff0c\u5171\u6536\u5165" + c);
    }

    /**
     * Moves the current shelf's item back to the inventory for a 5-coin fee. Plants release their
     * animation and cached image, rewards are disposed, and the first active worker targeting the
     * shelf is reset.
     */
    public void takeDownShelf() {
        shelves[shelfCursor].setSelected(false);
        shelves[shelfCursor].resetGrowth();
        if (shelves[shelfCursor].getType() == 0) {
            ((Plant2) shelves[shelfCursor]).releaseAnimation();
            player.inventory.addPlant((Plant2) shelves[shelfCursor], false);
            clearShelfImage();
        } else {
            ((Reward) shelves[shelfCursor]).dispose();
            player.inventory.addReward((Reward) shelves[shelfCursor]);
        }
        shelves[shelfCursor] = null;
        player.inventory.addCoins(-5);

        for (int i = 0; i < 4; i++) {
            if (workers[i].isActive() && workers[i].getTargetIndex() == shelfCursor) {
                workers[i].resetState();
                break;
            }
        }
        MainCanvas.showMessage("\u4e0b\u67b6\u6210\u529f");
    }

    /**
     * Returns every shelved item to the inventory in the same way as takeDownShelf, but with no
     * fee, no cache removal and no worker reset.
     */
    private void clearShelves() {
        for (int i = 0; i < 4; i++) {
            if (shelves[i] != null) {
                shelves[i].setSelected(false);
                shelves[i].resetGrowth();
                if (shelves[i].getType() == 0) {
                    ((Plant2) shelves[i]).releaseAnimation();
                    player.inventory.addPlant((Plant2) shelves[i], false);
                } else {
                    ((Reward) shelves[i]).dispose();
                    player.inventory.addReward((Reward) shelves[i]);
                }
                shelves[i] = null;
            }
        }
    }

    // drops the cached image of the selected crop unless another shelf still shows the same plant
    public void clearShelfImage() {
        boolean flag = true;
        for (int i = 0; i < 4; i++) {
            if (i != shelfCursor && shelves[i] != null && shelves[i].getKind() == shelves[shelfCursor].getKind()) {
                flag = false;
            }
        }
        if (flag) {
            // The path follows loadSeedInfo's naming with .p added, so kind 23 gives
            // /plant/m3_24.p.
            int pi = shelves[shelfCursor].getKind() + 1;
            String realPath;
            if (pi < 10) {
                realPath = "0" + pi;
            } else {
                realPath = "" + pi;
            }
            realPath = "/plant/m" + (shelves[shelfCursor].getKind() / 10 + 1) + "_" + realPath + ".p";
            Tools.imageCache.remove(realPath);
        }
    }

    /**
     * True when a worker is active, targets the shelf under the cursor and has arrived.
     */
    private boolean hasArrivedWorkerAtShelf() {
        for (int i = 0; i < 4; i++) {
            if (workers[i].isActive() && workers[i].getTargetIndex() == shelfCursor && workers[i].hasArrived()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any active worker has arrived at its shelf, whichever shelf that is.
     */
    private boolean hasArrivedWorker() {
        for (int i = 0; i < 4; i++) {
            if (workers[i].isActive() && workers[i].hasArrived()) {
                return true;
            }
        }
        return false;
    }

    // prices follow the gap between the rival's reputation and the player's
    private void updatePriceScale() {
        // A gap of up to 10 keeps base prices. Up to 20, prices rise to 12 if the rival leads and
        // fall to 8 otherwise; beyond that they go to 15 or 5. Rival 50 and player 35 differ by 15
        // with the rival ahead, which gives 12.
        int health = player.getReputation();
        if (Math.abs(rivalReputation - health) <= 10) {
            priceScale = 10;
        } else if (Math.abs(rivalReputation - health) <= 20) {
            if (rivalReputation > health) {
                priceScale = 12;
            } else {
                priceScale = 8;
            }
        } else if (rivalReputation > health) {
            priceScale = 15;
        } else {
            priceScale = 5;
        }
    }

    /**
     * Integer arithmetic truncates: base 15 at scale 5 gives 75 / 10 = 7, and base 25 at scale 12
     * gives 30.
     */
    private int calcPrice(int base) {
        return priceScale * base / 10;
    }

    /**
     * Rolls the rival's gain as Tools.randomInt(5, true) * 2. A nonzero roll gets 6, 12 or 18 more
     * once the player's reputation reaches 20, 40 or 60. At reputation 45 a roll of 6 becomes 18,
     * so the rival gains 18 and the player loses 9.
     */
    private void rollReward() {
        final int r = player.getReputation();
        int reward;
        if (r < 20) {
            reward = Tools.randomInt(5, true) * 2;
        } else if (r < 40) {
            reward = Tools.randomInt(5, true) * 2;
            if (reward > 0) {
                reward += 6;
            }
        } else if (r < 60) {
            reward = Tools.randomInt(5, true) * 2;
            if (reward > 0) {
                reward += 12;
            }
        } else {
            reward = Tools.randomInt(5, true) * 2;
            if (reward > 0) {
                reward += 18;
            }
        }
        addRivalReputation(reward);
    }

    /**
     * A positive amount also lowers the player's reputation by half of it: 14 costs 7. The result
     * is clamped to 0..100.
     */
    public void addRivalReputation(int value) {
        if (value > 0) {
            player.changeReputation(this, -(value >> 1));
        }
        // The clamp runs after the addition, so 95 plus 18 stores 100.
        rivalReputation += value;
        if (rivalReputation < 0) {
            rivalReputation = 0;
        }
        if (rivalReputation > 100) {
            rivalReputation = 100;
        }
    }

    // keeps the achievement cursor inside the six visible rows of twenty
    private void updateAchievementOffset() {
        // Cursor 10 gives offset 7, so rows 7 to 12 show with the cursor fourth. Cursors 17 to 19
        // pin the offset at 14.
        int pz = 20;
        if (achievementCursor <= 3) {
            achievementOffset = 0;
        } else if (achievementCursor >= pz - 3) {
            achievementOffset = pz - 6;
        } else {
            achievementOffset = achievementCursor - 3;
        }
    }
}
