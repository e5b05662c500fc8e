/*
 * Runs one tower-defence level on a grid of 14 rows by 10 columns of 24-pixel cells, with ten
 * waves of ten enemies each that walk the level's path mask while towers placed by the player
 * attack them. loadLevel picks the tile and path arrays, loads the images and calls resetState; it
 * must run before update or paint, because both read those images and arrays. Each update first
 * reads one key through handleInput, whose mode flags (tutorial, game over, confirmDestroy,
 * buildMode, menuOpen, sellMode) decide what the key does. The simulation steps only while a wave
 * is started and no build or confirmDestroy overlay is up. The static damage and gold fields are
 * shared with other classes, and applyResult turns the final damage into a plot penalty or a coin
 * reward.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameData implements GameConstants {
  /**
   * Holds one pattern code per wave, so its ten entries set both the wave count and, through
   * spawnWave and drawBuildIcons, each wave's enemy mix and HUD icon.
   */
  private byte[] spawnPattern;
  private boolean buildMode;
  private boolean menuOpen;
  private boolean started;
  private boolean sellMode;
  private boolean confirmDestroy;
  private boolean gameOver;
  /**
   * Set when a tower is picked on the map, and then used by the upgrade and sell actions in
   * handleMenuKey.
   */
  private Tower selectedTower;
  /**
   * Points at the next wave to spawn. It reaches 10 after the last wave, which update treats as
   * the win condition and drawBuildIcons uses to stop indexing spawnPattern.
   */
  private int waveIndex;
  /**
   * Is cleared by resetState and read by update, drawHud and applyResult. Reaching 20 ends the
   * level.
   */
  public static int damage;
  private int level;
  /**
   * Counts ticks since the wave was spawned. spawnTimer >> 4 is the index of the next enemy to
   * release.
   */
  private int spawnTimer;
  private int cursorRow;
  private int cursorCol;
  /**
   * Static and separate from the player's coins. resetState puts it back to 200 on every level
   * load.
   */
  static int gold = 200;
  /**
   * Has ten fixed slots, refilled by every spawnWave call. unloadLevel empties the slots but keeps
   * the array.
   */
  Jiangshi[] enemies;
  /**
   * Holds only towers. They also appear in actors, so selling a tower removes it from both.
   */
  Vector towers;
  /**
   * Mixes towers and released enemies as Drawable objects. sortActors keeps them ordered by depth,
   * and drawActors draws them in that order.
   */
  Vector actors;
  private Image mapTiles;
  private Image uiFrame;
  private Image buildButtons;
  private Image sellPanel;
  private Image menuPanel;
  private Image menuCursor;
  private Image uiLeft;
  private Image uiRight;
  private Image towerPreview;
  /**
   * Is shared by three selectors: the tower type in build mode (0..3), the row in the tower menu
   * (0..2), and the reset to 0 whenever either closes.
   */
  private int menuIndex;
  private Image tutorialImage;
  private int tutorialStep;
  private int spawnX;
  private byte[][] currentTileMap;
  // 41 marks the enemy path, 42 a cell where a tower may be built
  private byte[][] currentPathMask;
  private byte[][] tileMap0;
  private byte[][] pathMask0;
  private byte[][] tileMap1;
  private byte[][] pathMask1;
  private byte[][] tileMap2;
  private byte[][] pathMask2;

  /**
   * Each of the three levels has a tile map, giving sprite indices for drawMap, and a path mask of
   * the same 14x10 shape, giving cell roles for spawning, walking and building.
   */
  public GameData() {
    this.spawnPattern = new byte[]{0, 1, 2, 3, 0, 4, 5, 6, 1, 7};
    this.spawnX = 0;
    this.tileMap0 = new byte[][]{{1, 22, 9, 8, 21, 24, 25, 1, 1, 6}, {35, 22, 9, 23, 26, 29, 30, 6, 1, 1}, {1, 7, 10, 8, 2, 11, 11, 11, 11, 3}, {21, 22, 9, 23, 22, 14, 5, 5, 15, 8}, {26, 7, 10, 8, 7, 10, 18, 17, 9, 23}, {1, 22, 9, 23, 22, 9, 23, 7, 10, 8}, {25, 22, 10, 8, 7, 10, 8, 22, 9, 23}, {1, 7, 9, 8, 22, 9, 23, 7, 10, 23}, {1, 22, 9, 23, 7, 10, 8, 22, 9, 8}, {1, 22, 10, 8, 22, 9, 8, 7, 10, 8}, {6, 7, 9, 13, 12, 10, 23, 22, 9, 23}, {1, 22, 19, 4, 4, 20, 8, 7, 10, 8}, {35, 27, 16, 16, 16, 16, 28, 22, 9, 23}, {46, 1, 47, 48, 49, 50, 50, 7, 9, 8}};
    this.pathMask0 = new byte[][]{{0, 0, 41, 0, 0, 0, 0, 0, 0, 0}, {42, 42, 41, 42, 0, 0, 0, 0, 42, 42}, {42, 42, 41, 42, 42, 42, 42, 42, 42, 42}, {0, 42, 41, 42, 42, 4, 41, 41, 2, 42}, {0, 42, 41, 42, 42, 41, 42, 42, 41, 42}, {42, 42, 41, 42, 42, 41, 42, 42, 41, 42}, {42, 42, 41, 42, 42, 41, 42, 42, 41, 42}, {42, 42, 41, 42, 42, 41, 42, 42, 41, 42}, {42, 42, 41, 42, 42, 41, 42, 42, 41, 42}, {42, 42, 41, 42, 42, 41, 42, 42, 41, 42}, {0, 42, 41, 42, 42, 41, 42, 42, 41, 42}, {42, 42, 4, 41, 41, 1, 42, 42, 41, 42}, {42, 42, 42, 42, 42, 42, 42, 42, 41, 42}, {0, 0, 0, 0, 0, 0, 0, 0, 100, 0}};
    this.tileMap1 = new byte[][]{{25, 7, 9, 8, 1, 24, 25, 1, 6, 1}, {1, 7, 10, 8, 21, 29, 30, 1, 47, 48}, {6, 7, 9, 8, 26, 1, 1, 51, 52, 53}, {1, 7, 10, 13, 11, 11, 11, 11, 11, 3}, {6, 7, 19, 4, 5, 4, 5, 4, 15, 8}, {1, 27, 16, 16, 16, 16, 16, 17, 9, 8}, {25, 2, 11, 11, 11, 11, 11, 12, 10, 8}, {1, 7, 14, 4, 4, 4, 4, 4, 20, 8}, {21, 7, 10, 18, 16, 16, 16, 16, 16, 28}, {26, 7, 10, 8, 6, 1, 34, 35, 1, 6}, {1, 7, 10, 13, 11, 11, 11, 11, 11, 3}, {1, 7, 19, 5, 5, 4, 5, 4, 15, 8}, {1, 27, 16, 16, 16, 16, 16, 17, 10, 8}, {6, 1, 24, 25, 1, 1, 1, 22, 10, 8}};
    this.pathMask1 = new byte[][]{{0, 0, 41, 0, 0, 0, 0, 0, 0, 0}, {42, 42, 41, 42, 0, 0, 0, 42, 42, 42}, {0, 42, 41, 42, 0, 42, 42, 42, 42, 42}, {42, 42, 41, 42, 42, 42, 42, 42, 42, 42}, {0, 42, 4, 41, 41, 41, 41, 41, 2, 42}, {42, 42, 42, 42, 42, 42, 42, 42, 41, 42}, {42, 42, 42, 42, 42, 42, 42, 42, 41, 42}, {42, 42, 2, 41, 41, 41, 41, 41, 3, 42}, {0, 42, 41, 42, 42, 42, 42, 42, 42, 42}, {0, 42, 41, 42, 0, 42, 42, 42, 42, 0}, {42, 42, 41, 42, 42, 42, 42, 42, 42, 42}, {42, 42, 4, 41, 41, 41, 41, 41, 2, 42}, {42, 42, 42, 42, 42, 42, 42, 42, 41, 42}, {0, 0, 0, 0, 0, 0, 0, 0, 100, 0}};
    this.tileMap2 = new byte[][]{{1, 7, 10, 23, 1, 6, 1, 1, 26, 1}, {25, 7, 10, 23, 2, 11, 11, 11, 11, 11}, {1, 7, 10, 8, 22, 14, 5, 5, 5, 5}, {1, 22, 10, 23, 22, 10, 18, 16, 16, 16}, {6, 7, 10, 8, 22, 10, 8, 6, 1, 47}, {1, 22, 10, 23, 22, 10, 23, 1, 21, 55}, {6, 7, 10, 8, 22, 10, 8, 1, 26, 34}, {1, 22, 10, 23, 22, 10, 13, 11, 11, 3}, {21, 7, 10, 8, 22, 19, 5, 5, 15, 8}, {26, 22, 10, 8, 27, 16, 16, 17, 10, 23}, {1, 7, 10, 13, 11, 11, 11, 12, 9, 8}, {25, 22, 19, 4, 4, 4, 4, 4, 20, 23}, {30, 27, 16, 16, 16, 16, 16, 16, 16, 28}, {1, 1, 1, 6, 1, 1, 24, 25, 1, 1}};
    this.pathMask2 = new byte[][]{{0, 0, 41, 0, 0, 0, 0, 0, 0, 0}, {42, 42, 41, 42, 42, 42, 42, 42, 42, 42}, {42, 42, 41, 42, 42, 4, 41, 41, 41, 100}, {42, 42, 41, 42, 42, 41, 42, 42, 42, 42}, {0, 42, 41, 42, 42, 41, 42, 0, 42, 42}, {42, 42, 41, 42, 42, 41, 42, 42, 0, 42}, {0, 42, 41, 42, 42, 41, 42, 42, 0, 42}, {42, 42, 41, 42, 42, 41, 42, 42, 42, 42}, {0, 42, 41, 42, 42, 1, 41, 41, 3, 42}, {0, 42, 41, 42, 42, 42, 42, 42, 41, 42}, {42, 42, 41, 42, 42, 42, 42, 42, 41, 42}, {42, 42, 4, 41, 41, 41, 41, 41, 1, 42}, {42, 42, 42, 42, 42, 42, 42, 42, 42, 42}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
    this.initLists();
  }

  /**
   * Creates each Vector only if it is absent, so calling this again keeps the existing lists and
   * their contents.
   */
  private void initLists() {
    if (this.towers == null) {
      this.towers = new Vector(4, 2);
    }

    if (this.actors == null) {
      this.actors = new Vector(15, 5);
    }

  }

  /**
   * Any levelIndex other than 0, 1 or 2 matches no case and keeps the previously selected maps,
   * which are null before the first load. The cursor starts at row 6, column 4.
   */
  public void loadLevel(int levelIndex) {
    this.tutorialStep = 0;
    if (GameScene.towerTutorialPending) {
      this.tutorialImage = Tools.loadPImage("/teach/sj_02.p");
    }

    this.cursorRow = 6;
    this.cursorCol = 4;
    this.level = levelIndex;
    switch(levelIndex) {
      case 0:
        this.currentTileMap = this.tileMap0;
        this.currentPathMask = this.pathMask0;
        break;
      case 1:
        this.currentTileMap = this.tileMap1;
        this.currentPathMask = this.pathMask1;
        break;
      case 2:
        this.currentTileMap = this.tileMap2;
        this.currentPathMask = this.pathMask2;
    }

    // Dropping the old preview before the reload lets that image be collected while the new one
    // loads.
    this.towerPreview = null;
    this.towerPreview = Tools.loadPImage("/tower/paota_00.p");
    this.mapTiles = Tools.loadPImage("/map/tf.p");
    this.uiFrame = Tools.loadPImage("/tower/m5_ui17.p");
    this.buildButtons = Tools.loadPImage("/tower/m5_ui19.p");
    this.sellPanel = Tools.loadPImage("/tower/ui_js.p");
    this.menuPanel = Tools.loadPImage("/newui/ui_008.p");
    this.menuCursor = Tools.loadPImage("/tower/ui_009.p");
    this.uiLeft = Tools.loadPImage("/tower/m5_ui25.p");
    this.uiRight = Tools.loadPImage("/tower/m5_ui24.p");
    this.resetState();
  }

  /**
   * Releases every enemy slot and drops all images and list contents. The gc call asks the VM to
   * reclaim the freed images right away.
   */
  private void unloadLevel() {
    this.towerPreview = null;
    this.mapTiles = null;
    this.uiFrame = null;
    this.buildButtons = null;
    this.sellPanel = null;
    this.menuPanel = null;
    this.menuCursor = null;
    this.uiLeft = null;
    this.uiRight = null;
    if (this.enemies != null) {
      for(int i = 0; i < 10; ++i) {
        if (this.enemies[i] != null) {
          this.enemies[i].release();
        }

        this.enemies[i] = null;
      }
    }

    this.towers.removeAllElements();
    this.actors.removeAllElements();
    System.gc();
  }

  /**
   * Fills all ten enemy slots for the wave at waveIndex, but no enemy is active until spawnTick
   * releases it. Called only from handleInput when a stopped level is started.
   */
  private void spawnWave() {
    if (this.enemies == null) {
      this.enemies = new Jiangshi[10];
      this.spawnX = 0;
    }

    int i;
    // enemies enter at the path cell of the top row
    for(i = 0; i < 10; ++i) {
      if (this.currentPathMask != null && this.currentPathMask[0][i] == 41) {
        // Centres the spawn point in the first matching column, e.g. column 2 gives 2 * 24 + 12 =
        // 60. If no top-row cell is 41, the previous spawnX is kept.
        this.spawnX = i * 24 + 12;
        break;
      }
    }

    // Patterns 0-3, 6 and 7 fill all ten slots with one enemy type. Patterns 4 and 5 alternate by
    // slot parity, so even slots get type 0 or 1 and odd slots get type 3.
    switch(this.spawnPattern[this.waveIndex]) {
      case 0:
        for(i = 0; i < 10; ++i) {
          this.enemies[i] = null;
          this.enemies[i] = new Jiangshi((byte)0, this.spawnX, 0, 1, this.waveIndex);
        }
        break;
      case 1:
        for(i = 0; i < 10; ++i) {
          this.enemies[i] = null;
          this.enemies[i] = new Jiangshi((byte)1, this.spawnX, 0, 1, this.waveIndex);
        }
        break;
      case 2:
        for(i = 0; i < 10; ++i) {
          this.enemies[i] = null;
          this.enemies[i] = new Jiangshi((byte)2, this.spawnX, 0, 1, this.waveIndex);
        }
        break;
      case 3:
        for(i = 0; i < 10; ++i) {
          this.enemies[i] = null;
          this.enemies[i] = new Jiangshi((byte)3, this.spawnX, 0, 1, this.waveIndex);
        }
        break;
      case 4:
        for(i = 0; i < 10; ++i) {
          this.enemies[i] = null;
          if ((i & 1) == 0) {
            this.enemies[i] = new Jiangshi((byte)0, this.spawnX, 0, 1, this.waveIndex);
          } else {
            this.enemies[i] = new Jiangshi((byte)3, this.spawnX, 0, 1, this.waveIndex);
          }
        }
        break;
      case 5:
        for(i = 0; i < 10; ++i) {
          this.enemies[i] = null;
          if ((i & 1) == 0) {
            this.enemies[i] = new Jiangshi((byte)1, this.spawnX, 0, 1, this.waveIndex);
          } else {
            this.enemies[i] = new Jiangshi((byte)3, this.spawnX, 0, 1, this.waveIndex);
          }
        }
        break;
      case 6:
        for(i = 0; i < 10; ++i) {
          this.enemies[i] = null;
          this.enemies[i] = new Jiangshi((byte)4, this.spawnX, 0, 1, this.waveIndex);
        }
        break;
      case 7:
        for(i = 0; i < 10; ++i) {
          this.enemies[i] = null;
          this.enemies[i] = new Jiangshi((byte)5, this.spawnX, 0, 1, this.waveIndex);
        }
    }

    // Advancing here means waveIndex already names the following wave while this one plays, which
    // is the wave drawBuildIcons previews.
    ++this.waveIndex;
    this.spawnTimer = 0;
  }

  /**
   * Draws back to front, so the HUD, the start prompt and the tutorial overlay cover the map and
   * the actors.
   */
  public void paint(Graphics g) {
    Tools.fillBackground(g, 0);
    this.drawMap(g);
    this.drawCursor(g);
    this.drawTowers(g);
    this.drawActors(g);
    this.drawEnemies(g);
    this.drawHud(g);
    this.drawStartPrompt(g);
    this.drawTutorial(g);
  }

  private void drawTutorial(Graphics g) {
    if (GameScene.towerTutorialPending) {
      GameScene.drawBackdrop(g);
      int y = 80;
      int x = 120;
      g.drawImage(UiImages.tipBoxImage, x, y, Graphics.TOP | Graphics.HCENTER);
      g.drawImage(this.tutorialImage, x, y + 16, Graphics.TOP | Graphics.HCENTER);
    }

  }

  private void drawStartPrompt(Graphics g) {
    if (!this.started) {
      Tools.resetClip(g);
      if ((MainCanvas.tickCount & 3) == 0) {
        Tools.drawOutlinedString(g, "\u5f00\u59cb", 240, 320, -1, 0, (byte)2, Graphics.RIGHT | Graphics.BOTTOM);
      }
    }

  }

  /**
   * Draws only the range of the tower under the cursor. Tower sprites themselves are drawn through
   * actors.
   */
  public void drawTowers(Graphics g) {
    Tower tower = this.towerAtCursor();
    if (tower != null) {
      tower.drawRange(g);
    }

  }

  /**
   * menuOpen is not in the pause test, so enemies keep moving while the tower menu is shown.
   * sortActors runs even while paused, so towers built between waves are still pruned and ordered.
   */
  public void update() {
    this.handleInput();
    if (!this.gameOver) {
      if (!this.confirmDestroy && !this.buildMode && this.started) {
        this.spawnTick();
        this.moveEnemies();
        this.updateTowers();
        if (this.isWaveCleared()) {
          // Clearing the tenth wave wins the level. Any earlier clear sets started back to false,
          // so the player must start the next wave by key.
          if (this.waveIndex == 10) {
            this.gameOver = true;
            this.applyResult();
          } else {
            this.started = false;
          }
        }

        // The check runs after the cleared test, so a damage total that reaches 20 in the same
        // tick as the last clear still goes through applyResult only once, because gameOver is set
        // first.
        if (damage >= 20 && !this.gameOver) {
          this.gameOver = true;
          this.applyResult();
        }
      }

      this.sortActors();
    }

  }

  private void drawHud(Graphics g) {
    Tools.resetClip(g);
    // MIDP treats anchor 0 as TOP|LEFT.
    g.drawImage(this.uiFrame, 0, 6, 0);
    g.drawImage(this.uiFrame, 120, 320, Graphics.BOTTOM | Graphics.HCENTER);
    g.drawImage(this.uiLeft, 0, 6, 0);
    g.drawImage(this.uiRight, 120, 320, Graphics.RIGHT | Graphics.BOTTOM);
    g.drawImage(UiImages.floatingCoin, 240, 6, Graphics.TOP | Graphics.RIGHT);
    // Sets the horizontal step between tower choices in the build panel. The arrow for index 3
    // sits at 56 + 3 * 42 = 182.
    int iconSpacing = 42;
    // Only one of the build panel, the tower menu or the bare prompt is drawn, in that order of
    // priority. The icons, gold and damage counts always follow.
    if (this.buildMode) {
      GameScene.drawBackdrop(g);
      g.drawImage(this.sellPanel, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
      int arrowX = 56;
      int panelY = 129;
      UiImages.arrowAction.drawPoseFrame(g, MainCanvas.tickCount, 0, arrowX + this.menuIndex * iconSpacing, panelY + 10);
      Tools.resetClip(g);
      if (this.towerPreview != null) {
        g.drawImage(this.towerPreview, 120, panelY + 65, Graphics.TOP | Graphics.HCENTER);
      }

      // Shows the same Tower.priceOf value that handleBuildKey takes as the price.
      Tools.drawNumber(g, UiImages.numberImage, Tower.priceOf(this.menuIndex), 120, panelY + 128, 2);
    } else if (this.menuOpen) {
      GameScene.drawBackdrop(g);
      int cursorSpacing = 24;
      g.drawImage(this.menuPanel, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
      // Moves the menu cursor 24 pixels per row, e.g. index 2 puts it at y = 125 + 48 = 173.
      g.drawImage(this.menuCursor, 120, 125 + cursorSpacing * this.menuIndex, Graphics.TOP | Graphics.HCENTER);
      if (this.sellMode) {
        g.drawImage(UiImages.confirmBoxImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
        Tools.drawCenteredString(g, "\u786e\u8ba4\u5356\u6389\uff1f", 150, 0, GameConstants.defaultFont);
      }
    } else {
      Tools.drawOutlinedString(g, "\u8fd4\u56de", 0, 320, 0, -1, (byte)1, Graphics.LEFT | Graphics.BOTTOM);
    }

    this.drawBuildIcons(g);
    // Offsets the gold count left by half the coin icon's width, so the number sits under the icon
    // anchored at the right edge.
    Tools.drawNumber(g, UiImages.numberImage, gold, 240 - (UiImages.floatingCoin.getWidth() >> 1), 10, 2);
    Tools.drawNumber(g, UiImages.numberImage, damage, 130, 304, 0);
    // The destroy confirmation is drawn last, so it covers any build panel or menu drawn above.
    if (this.confirmDestroy) {
      GameScene.drawBackdrop(g);
      Tools.resetClip(g);
      g.drawImage(UiImages.confirmBoxImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
      Tools.drawCenteredString(g, "\u83dc\u5730\u5c06\u906d\u5230\u7834\u574f", 120, 0, GameConstants.defaultFont);
      Tools.drawCenteredString(g, "\u8fd4\u56de\u83dc\u5730?", 140, 0, GameConstants.defaultFont);
    }

  }

  /**
   * Cuts the button strip into five equal icons and shows the icon or icons for the next wave's
   * pattern at x = 60. Patterns 3 and 6 both use the fifth icon, and patterns 4 and 5 draw a
   * second icon one width to the right.
   */
  private void drawBuildIcons(Graphics g) {
    int iconWidth = this.buildButtons.getWidth() / 5;
    int iconHeight = this.buildButtons.getHeight();
    // Stops drawing once waveIndex reaches 10, since spawnPattern has no entry past index 9.
    if (this.waveIndex < 10) {
      switch(this.spawnPattern[this.waveIndex]) {
        case 0:
          Tools.drawImageRegion(g, this.buildButtons, 60, 0, 0, 0, iconWidth, iconHeight);
          break;
        case 1:
          Tools.drawImageRegion(g, this.buildButtons, 60, 0, iconWidth, 0, iconWidth, iconHeight);
          break;
        case 2:
          Tools.drawImageRegion(g, this.buildButtons, 60, 0, iconWidth << 1, 0, iconWidth, iconHeight);
          break;
        case 3:
          Tools.drawImageRegion(g, this.buildButtons, 60, 0, iconWidth << 2, 0, iconWidth, iconHeight);
          break;
        case 4:
          Tools.drawImageRegion(g, this.buildButtons, 60, 0, 0, 0, iconWidth, iconHeight);
          Tools.drawImageRegion(g, this.buildButtons, 60 + iconWidth, 0, iconWidth << 2, 0, iconWidth, iconHeight);
          break;
        case 5:
          Tools.drawImageRegion(g, this.buildButtons, 60, 0, iconWidth, 0, iconWidth, iconHeight);
          Tools.drawImageRegion(g, this.buildButtons, 60 + iconWidth, 0, iconWidth << 2, 0, iconWidth, iconHeight);
          break;
        case 6:
          Tools.drawImageRegion(g, this.buildButtons, 60, 0, iconWidth << 2, 0, iconWidth, iconHeight);
          break;
        case 7:
          Tools.drawImageRegion(g, this.buildButtons, 60, 0, iconWidth * 3, 0, iconWidth, iconHeight);
      }
    }

  }

  /**
   * The sell confirmation takes precedence over menu navigation. Keys 16 and 65536 confirm, and
   * 131072 backs out one level.
   */
  private void handleMenuKey(int key) {
    if (this.sellMode) {
      switch(key) {
        case 16:
        case 65536:
          this.sellMode = false;
          this.menuOpen = false;
          this.menuIndex = 0;
          // Pays the sell value into the level's gold before removing the tower from both lists,
          // so it is no longer drawn or checked for building.
          gold += this.selectedTower.getSellValue();
          this.towers.removeElement(this.selectedTower);
          this.actors.removeElement(this.selectedTower);
          break;
        case 131072:
          this.sellMode = false;
      }
    } else if (this.menuOpen) {
      int result;
      switch(key) {
        case 4:
          // Keys 4 and 8 step through the three menu rows with wrap-around, e.g. up from 0 goes to
          // 2.
          --this.menuIndex;
          if (this.menuIndex < 0) {
            this.menuIndex = 2;
          }
          break;
        case 8:
          ++this.menuIndex;
          if (this.menuIndex > 2) {
            this.menuIndex = 0;
          }
          break;
        case 16:
        case 65536:
          switch(this.menuIndex) {
            case 0:
              this.menuOpen = false;
              this.menuIndex = 0;
              // Result 1 means the upgrade goes ahead and is paid from gold. Results 2 and 3 only
              // show a message, and any other value does nothing.
              result = this.selectedTower.checkUpgrade(gold);
              if (result == 1) {
                gold -= this.selectedTower.getUpgradeCost();
                this.selectedTower.upgrade();
              } else if (result == 2) {
                MainCanvas.showMessage("\u5df2\u5347\u81f3\u9876\u7ea7");
              } else if (result == 3) {
                MainCanvas.showMessage("\u91d1\u5e01\u4e0d\u8db3");
              }
              break;
            case 1:
              this.sellMode = true;
              break;
            case 2:
              this.menuOpen = false;
              this.menuIndex = 0;
          }
          break;
        case 131072:
          this.menuOpen = false;
          this.menuIndex = 0;
      }
    }

  }

  /**
   * Keys 1 and 2 cycle the tower type through 0..3 and reload the matching preview image, whose
   * name is built from the index, e.g. index 2 gives /tower/paota_02.p.
   */
  private void handleBuildKey(int key) {
    if (this.buildMode) {
      switch(key) {
        case 1:
          --this.menuIndex;
          if (this.menuIndex < 0) {
            this.menuIndex = 3;
          }

          this.towerPreview = null;
          this.towerPreview = Tools.loadPImage((new StringBuffer()).append("/tower/paota_0").append(this.menuIndex).append(".p").toString());
          break;
        case 2:
          ++this.menuIndex;
          if (this.menuIndex > 3) {
            this.menuIndex = 0;
          }

          this.towerPreview = Tools.loadPImage((new StringBuffer()).append("/tower/paota_0").append(this.menuIndex).append(".p").toString());
          break;
        case 16:
        case 65536:
          // Price is checked and charged with the same Tower.priceOf value. On a shortfall, build
          // mode stays open so another type can be chosen.
          if (gold >= Tower.priceOf(this.menuIndex)) {
            gold -= Tower.priceOf(this.menuIndex);
            // Places the tower in the cursor cell: x = col * 24 + 12 and y = row * 24 + 23, e.g.
            // column 4, row 6 gives (108, 167). Both divide back to the cell under / 24, which is
            // what canBuildHere and towerAtCursor compare.
            Tower tower = new Tower(this.menuIndex, this.cursorCol * 24 + 12, this.cursorRow * 24 + 23);
            this.towers.addElement(tower);
            this.actors.addElement(tower);
            this.buildMode = false;
            this.menuIndex = 0;
          } else {
            MainCanvas.showMessage("\u91d1\u94b1\u4e0d\u8db3");
          }
          break;
        case 131072:
          this.buildMode = false;
          this.menuIndex = 0;
      }

    }
  }

  // releases one enemy every 16 ticks
  private void spawnTick() {
    // Stops once the index reaches 10, so the timer stays at 160 after the last release, which is
    // the value isWaveCleared waits for.
    if (this.enemies != null && this.spawnTimer >> 4 < 10) {
      if ((this.spawnTimer & 15) == 0) {
        // Releases slot spawnTimer >> 4 on ticks 0, 16, 32 and so on, e.g. tick 48 releases slot 3
        // and adds it to actors for drawing and sorting.
        this.enemies[this.spawnTimer >> 4].setAlive(true);
        this.actors.addElement(this.enemies[this.spawnTimer >> 4]);
      }

      ++this.spawnTimer;
    }

  }

  /**
   * Moves only active enemies, passing the current path mask so each one can follow the path
   * cells.
   */
  private void moveEnemies() {
    for(int i = 0; i < 10; ++i) {
      if (this.enemies[i] != null && this.enemies[i].isAlive()) {
        this.enemies[i].update(this.currentPathMask);
      }
    }

  }

  /**
   * An enemy whose isAlive() is true counts as still in play, the same test moveEnemies and
   * drawEnemies use. The wave is also unfinished until all ten enemies have been released.
   */
  private boolean isWaveCleared() {
    for(int i = 0; i < 10; ++i) {
      if (this.enemies[i] != null && this.enemies[i].isAlive()) {
        return false;
      }
    }

    if (this.spawnTimer >> 4 < 10) {
      return false;
    } else {
      return true;
    }
  }

  private void drawActors(Graphics g) {
    for(int i = 0; i < this.actors.size(); ++i) {
      ((Drawable)this.actors.elementAt(i)).draw(g);
    }

  }

  /**
   * Draws per-enemy overlays on top of the sorted actors, but only while a wave is running.
   */
  private void drawEnemies(Graphics g) {
    if (this.started && this.enemies != null) {
      for(int i = 0; i < 10; ++i) {
        if (this.enemies[i].isAlive()) {
          this.enemies[i].renderOverlay(g);
        }
      }
    }

  }

  // drops finished actors and orders the rest by depth for drawing
  private void sortActors() {
    Drawable first = null;
    Drawable second = null;

    int i;
    for(i = 0; i < this.actors.size(); ++i) {
      if (!((Drawable)this.actors.elementAt(i)).isAlive()) {
        this.actors.removeElementAt(i--);
      }
    }

    // Compares each position with every later one and swaps when the earlier depth is larger,
    // which leaves the list in ascending depth. Higher-depth actors are then drawn later and
    // appear in front.
    for(i = 0; i < this.actors.size(); ++i) {
      for(int j = this.actors.size() - 1; j > i; --j) {
        first = (Drawable)this.actors.elementAt(i);
        second = (Drawable)this.actors.elementAt(j);
        if (first.getDepth() > second.getDepth()) {
          this.actors.setElementAt(second, i);
          this.actors.setElementAt(first, j);
        }
      }
    }

  }

  /**
   * Each tower attacks the whole enemy array. A tower whose isAlive() is false is dropped from
   * towers, while sortActors drops it from actors.
   */
  private void updateTowers() {
    Tower tower = null;

    for(int i = 0; i < this.towers.size(); ++i) {
      tower = (Tower)this.towers.elementAt(i);
      tower.attackEnemies(this.enemies);
      if (!tower.isAlive()) {
        this.towers.removeElementAt(i);
      }
    }

  }

  /**
   * Maps tile value t to column (t - 1) % 5 and row (t - 1) / 5 of the 24-pixel tile sheet, e.g.
   * tile 22 is cut from (24, 96).
   */
  private void drawMap(Graphics g) {
    for(int row = 0; row < 14; ++row) {
      for(int col = 0; col < 10; ++col) {
        byte tile = this.currentTileMap[row][col];
        Tools.drawImageRegion(g, this.mapTiles, col * 24, row * 24 + 0, (tile - 1) % 5 * 24, (tile - 1) / 5 * 24, 24, 24);
      }
    }

  }

  /**
   * Puts every mode flag, counter and the static fields back to their start values. The cursor and
   * the selected maps are set by loadLevel instead.
   */
  private void resetState() {
    this.buildMode = false;
    this.menuOpen = false;
    this.sellMode = false;
    this.started = false;
    this.confirmDestroy = false;
    this.gameOver = false;
    this.selectedTower = null;
    damage = 0;
    this.waveIndex = 0;
    this.spawnTimer = 0;
    gold = 200;
    this.menuIndex = 0;
  }

  /**
   * Reads one key and clears the key state, so each press is handled in exactly one update. The
   * branches below are tried in priority order, and only one mode handles the key.
   */
  private void handleInput() {
    int key = MainCanvas.getLastKey();
    MainCanvas.clearKeys();
    // While GameScene.towerTutorialPending is set, input only steps the tutorial. The first confirm
    // swaps the image, and the next one clears the flag.
    if (GameScene.towerTutorialPending) {
      if (key == 16 || key == 65536) {
        if (this.tutorialStep == 0) {
          ++this.tutorialStep;
          this.tutorialImage = null;
          this.tutorialImage = Tools.loadPImage("/teach/paota_04.p");
        } else {
          GameScene.towerTutorialPending = false;
        }
      }

      return;
    } else if (this.gameOver) {
      // Leaves the level only after the result message from applyResult has been dismissed. Until
      // then, keys are ignored.
      if (MainCanvas.messageBox.isEmpty()) {
        MainCanvas.getInstance().showLoading(MainCanvas.getInstance().playScene.getSceneId());
        MainCanvas.setState((byte)3);
        this.unloadLevel();
      }

      return;
    } else if (this.confirmDestroy) {
      switch(key) {
        case 16:
        case 65536:
          MainCanvas.getInstance().showLoading(MainCanvas.getInstance().playScene.getSceneId());
          // Forcing damage to 20 routes applyResult into its highest band before the level is
          // left.
          damage = 20;
          this.gameOver = true;
          this.applyResult();
          MainCanvas.setState((byte)3);
          this.unloadLevel();
          return;
        case 131072:
          this.confirmDestroy = false;
          return;
        default:
          break;
      }
    } else {
      if (this.buildMode) {
        this.handleBuildKey(key);
        return;
      }

      if (this.menuOpen) {
        this.handleMenuKey(key);
        return;
      }

      // Keys 1, 2, 4 and 8 move the cursor one cell, clamped to columns 0..9 and rows 0..13.
      switch(key) {
        case 1:
          --this.cursorCol;
          if (this.cursorCol < 0) {
            this.cursorCol = 0;
          }
          break;
        case 2:
          ++this.cursorCol;
          if (this.cursorCol > 9) {
            this.cursorCol = 9;
          }
          break;
        case 4:
          --this.cursorRow;
          if (this.cursorRow < 0) {
            this.cursorRow = 0;
          }
          break;
        case 8:
          ++this.cursorRow;
          if (this.cursorRow > 13) {
            this.cursorRow = 13;
          }
          break;
        // A free buildable cell opens build mode. An occupied one opens the menu for its tower.
        // Any other cell only shows a message.
        case 16:
          if (!this.buildMode) {
            if (this.canBuildHere()) {
              this.buildMode = true;
            } else {
              this.selectedTower = this.towerAtCursor();
              if (this.selectedTower != null) {
                this.menuOpen = true;
              } else {
                MainCanvas.showMessage("\u4e0d\u80fd\u5728\u6b64\u5efa\u9020");
              }
            }
          }
      }
    }

    // Reached only from the map cursor or an unmatched key during confirmDestroy. Key 65536 asks
    // to abandon the level, and key 131072 spawns the next wave when none is running.
    if (!this.confirmDestroy && key == 65536) {
      this.confirmDestroy = true;
    } else if (!this.started && key == 131072) {
      this.spawnWave();
      this.started = true;
    }

  }

  /**
   * Blinks on one tick in four. The second rectangle, one pixel larger on every side, makes a
   * two-pixel red border.
   */
  private void drawCursor(Graphics g) {
    Tools.resetClip(g);
    if ((MainCanvas.tickCount & 3) == 0) {
      g.setColor(16711680);
      g.drawRect(this.cursorCol * 24, this.cursorRow * 24, 24, 24);
      g.drawRect(this.cursorCol * 24 - 1, this.cursorRow * 24 - 1, 26, 26);
    }

  }

  // damages the plot according to how many enemies got through, or pays the victory reward
  private void applyResult() {
    // Damage bands: 20 and over, 10..19, and 1..9, each with a higher base added to
    // Tools.randomInt(3, true). Only the lowest band damages the plot whether or not hasPlotsOfType
    // is true. Zero damage pays 100 to the player's coins, not to the level's gold.
    if (this.gameOver) {
      if (damage > 0) {
        int plot = MainCanvas.getInstance().playScene.getSceneId();
        if (damage >= 20) {
          if (MainCanvas.getInstance().playScene.hasPlotsOfType(plot)) {
            MainCanvas.showMessage("\u6e38\u620f\u5931\u8d25\uff0c\u83dc\u5730\u906d\u5230\u4e25\u91cd\u7834\u574f\uff01");
            MainCanvas.getInstance().playScene.clearPlots(plot, Tools.randomInt(3, true) + 5);
          } else {
            MainCanvas.showMessage("\u4f60\u8fd9\u4e2a\u61d2\u5bb6\u4f19\uff0c\u5c45\u7136\u6ca1\u6709\u690d\u7269\uff01");
          }
        } else if (damage >= 10) {
          if (MainCanvas.getInstance().playScene.hasPlotsOfType(plot)) {
            MainCanvas.showMessage("\u654c\u4eba\u5165\u4fb5\uff0c\u83dc\u5730\u906d\u5230\u4e2d\u5ea6\u7834\u574f\uff01");
            MainCanvas.getInstance().playScene.clearPlots(plot, Tools.randomInt(3, true) + 3);
          } else {
            MainCanvas.showMessage("\u4f60\u8fd9\u4e2a\u61d2\u5bb6\u4f19\uff0c\u5c45\u7136\u6ca1\u6709\u690d\u7269\uff01");
          }
        } else {
          MainCanvas.getInstance().playScene.clearPlots(plot, Tools.randomInt(3, true) + 1);
          if (MainCanvas.getInstance().playScene.hasPlotsOfType(plot)) {
            MainCanvas.showMessage("\u654c\u4eba\u5165\u4fb5\uff0c\u83dc\u5730\u906d\u5230\u4f4e\u5ea6\u7834\u574f\uff01");
          } else {
            MainCanvas.showMessage("\u4f60\u8fd9\u4e2a\u61d2\u5bb6\u4f19\uff0c\u5c45\u7136\u6ca1\u6709\u690d\u7269\uff01");
          }
        }
      } else {
        MainCanvas.showMessage("\u6e38\u620f\u80dc\u5229\uff01\u7ed9\u4e88100\u91d1\u5e01");
        MainCanvas.getInstance().playScene.player.inventory.addCoins(100);
      }
    }

  }

  /**
   * Allows building only on a 42 cell that holds no tower. towerAtCursor repeats the same match to
   * find the tower instead.
   */
  private boolean canBuildHere() {
    if (this.currentPathMask[this.cursorRow][this.cursorCol] == 42) {
      Tower tower = null;

      for(int i = 0; i < this.towers.size(); ++i) {
        tower = (Tower)this.towers.elementAt(i);
        if (tower.getX() / 24 == this.cursorCol && tower.getDepth() / 24 == this.cursorRow) {
          return false;
        }
      }

      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns null for any cell that is not 42, so towers are found only on buildable cells.
   */
  private Tower towerAtCursor() {
    if (this.currentPathMask[this.cursorRow][this.cursorCol] == 42) {
      Tower tower = null;

      for(int i = 0; i < this.towers.size(); ++i) {
        tower = (Tower)this.towers.elementAt(i);
        if (tower.getX() / 24 == this.cursorCol && tower.getDepth() / 24 == this.cursorRow) {
          return tower;
        }
      }
    }

    return null;
  }
}
