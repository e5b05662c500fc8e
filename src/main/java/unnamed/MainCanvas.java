/*
 * A singleton full-screen canvas that runs the game loop on its own thread, updating the current
 * scene, advancing a tick counter and repainting about every 80 ms. Key presses are mapped to bit
 * flags and queued in a three-slot ring buffer that scenes read through popKey, while getLastKey
 * exposes the most recent flag. sceneState chooses what paint and updateScene dispatch to; an
 * active loading overlay or a pending message takes precedence over most scenes. Game progress is
 * written to and read from the first record of one record store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class MainCanvas extends Canvas implements Runnable, GameConstants {
	 /**
	  * Most recent mapped key flag, kept until the key is released or clearKeys runs, so scenes
	  * that poll it see a held key.
	  */
	 private static int lastKey;
	 // Ring buffer of pending key codes
	 private static int[] keyBuffer = new int[3];
	 /**
	  * writeIndex equal to readIndex means the buffer is empty, so at most two keys are pending at
	  * once.
	  */
	 private static int writeIndex = 0;
	 private static int readIndex = 0;
	 /**
	  * Selects the screen: 0 splashScreen, 1 and 11 the two musicPlayer option pages, 2 menu, 3
	  * play scene, 4 wait for a key then return to the menu, 7 pause, 12 towerDefense.
	  */
	 public static byte sceneState = 0;
	 /**
	  * State saved by hideNotify and restored when the pause screen is left.
	  */
	 public static byte prevSceneState;
	 public SplashScreen splashScreen;
	 public static MusicPlayer musicPlayer;
	 public GameScene playScene;
	 public GameData towerDefense;
	 public MenuScreen menuScreen;
	 public static MessageBox messageBox;
	 public static LoadingScreen loadingOverlay;
	 private static MainCanvas instance;
	 private Thread loadingThread;
	 private long frameStart;
	 private long frameTime;
	 public static int tickCount = 0;
	 private final String storeName = "tync";

	 /**
	  * Lazily creates the canvas; because the constructor starts the loop thread, the first call
	  * also starts the game loop.
	  */
	 public static MainCanvas getInstance() {
		  if (instance == null) {
				instance = new MainCanvas();
		  }
		  return instance;
	 }

	 private MainCanvas() {
		  setFullScreenMode(true);
		  initObjects();
		  startThread();
	 }

	 private void initObjects() {
		  splashScreen = new SplashScreen();
		  musicPlayer = MusicPlayer.getInstance();
		  menuScreen = new MenuScreen(this);
		  messageBox = new MessageBox();
		  loadingOverlay = LoadingScreen.getInstance();
	 }

	 private void startThread() {
		  new Thread(this).start();
		  sceneState = 0;
	 }

	 /**
	  * The overlay is shown first so it is painted while the scene is rebuilt; sprites are set up
	  * before enterScene and reset, and the state switches to play before the UI images load.
	  */
	 public void startGame() {
		  showLoading(0);
		  resetStats();
		  towerDefense = null;
		  towerDefense = new GameData();
		  playScene = null;
		  playScene = GameScene.getInstance();
		  playScene.player.initSprites();
		  playScene.enterScene(0);
		  playScene.reset();
		  sceneState = 3;
		  Tools.sleep(50L);
		  UiImages.loadImages();
	 }

	 /**
	  * Switches to play only if loadGame replaced playScene; unlike startGame it leaves the player
	  * statistics untouched.
	  */
	 public boolean resumeSaved() {
		  if (loadGame()) {
				towerDefense = null;
				towerDefense = new GameData();
				sceneState = 3;
				Tools.sleep(50L);
				UiImages.loadImages();
				return true;
		  }
		  return false;
	 }

	 private void resetStats() {
		  PlayerRole.perfectHarvestCount = 0;
		  PlayerRole.harvestCount = 0;
		  PlayerRole.maxCoins = 0;
		  PlayerRole.totalDonation = 0;
		  PlayerRole.randomSeedsBought = 0;
	 }

	 /**
	  * Returns early while a load is in progress, so only one RepaintThread runs. serviceRepaints
	  * forces the overlay onto the screen before the caller continues with its slow work.
	  */
	 public void showLoading(int mode) {
		  if (loadingOverlay.isLoading()) {
				return;
		  } else {
				loadingThread = null;
				loadingOverlay.load(mode);
				this.loadingThread = new RepaintThread(this);
				this.loadingThread.start();
				repaint();
				serviceRepaints();
				if (playScene != null) {
					 playScene.player.resetForScene(mode);
				}

		  }
	 }

	 public void startTowerDefense(int level) {
		  showLoading(0);
		  towerDefense.loadLevel(level);
		  setState((byte) 12);
	 }

	 /**
	  * Maps both game-action codes and the key characters '2', '4', '6', '8' to the same bit
	  * flags, so UP and KEY_NUM2 both give 4. Unlisted codes give 0.
	  */
	 private int mapKeyCode(int keyCode) {
		  int code = 0;
		  switch (keyCode) {
				case UP:
				case KEY_NUM2:
					 code = 4;
					 break;
				case LEFT:
				case KEY_NUM4:
					 code = 1;
					 break;
				case RIGHT:
				case KEY_NUM6:
					 code = 2;
					 break;
				case DOWN:
				case KEY_NUM8:
					 code = 8;
					 break;
				case KEY_POUND:
					 code = 64;
					 break;
				case KEY_STAR:
					 code = 32;
					 break;
				case KEY_NUM0:
					 code = 128;
					 break;
				case KEY_NUM1:
					 code = 256;
					 break;
				case KEY_NUM3:
					 code = 1024;
					 break;
				case KEY_NUM5:
					 code = 16;
					 break;
				case KEY_NUM7:
					 code = 8192;
					 break;
				case KEY_NUM9:
					 code = 32768;
					 break;
				// Negative device key codes get the same flags as the keypad: -5 matches KEY_NUM5
				// and -1 to -4 match the directions; 65536 and 131072 are the flags that dismiss a
				// message, and 131072 leaves the pause screen.
				case -7:
					 code = 131072;
					 break;
				case -6:
					 code = 65536;
					 break;
				case -5:
					 code = 16;
					 break;
				case -4:
					 code = 2;
					 break;
				case -3:
					 code = 1;
					 break;
				case -2:
					 code = 8;
					 break;
				case -1:
					 code = 4;
		  }

		  return code;
	 }

	 /**
	  * Presses are ignored while loading in states 2 or 3. With no message, or while paused, the
	  * flag is queued; otherwise the key is only used to dismiss the message.
	  */
	 public final void keyPressed(int keyCode) {
		  if (loadingOverlay.isLoading() && (sceneState == 3 || sceneState == 2)) {
		  } else {
				lastKey = mapKeyCode(keyCode);
				if (messageBox.isEmpty() || sceneState == 7) {
					 pushKey(lastKey);
					 return;
				}

				// A message is showing: confirm/soft keys dismiss it
				if (lastKey == 16 || lastKey == 65536 || lastKey == 131072) {
					 messageBox.clear();
				}

				// Cleared so the dismissing key does not also reach scenes that poll getLastKey.
				lastKey = 0;
		  }

	 }

	 public final void keyReleased(int keyCode) {
		  lastKey = 0;
	 }

	 /**
	  * Empties the buffer by aligning both indices; the stored values stay but are no longer
	  * reachable.
	  */
	 public static final void clearKeys() {
		  readIndex = 0;
		  writeIndex = 0;
		  lastKey = 0;
	 }

	 /**
	  * When full, readIndex is advanced past the oldest key. Example: from empty, pushing a, b, c
	  * leaves writeIndex 0 and readIndex 1, so b then c are popped and a is lost.
	  */
	 private static final void pushKey(int key) {
		  keyBuffer[writeIndex] = key;
		  ++writeIndex;
		  if (writeIndex >= 3) {
				writeIndex = 0;
		  }

		  if (writeIndex == readIndex) {
				++readIndex;
				if (readIndex >= 3) {
					 readIndex = 0;
				}
		  }

	 }

	 /**
	  * Returns 0 when empty, the same value mapKeyCode gives for an unmapped key.
	  */
	 public static final int popKey() {
		  if (writeIndex == readIndex) {
				return 0;
		  } else {
				int key = keyBuffer[readIndex];
				if (++readIndex == 3) {
					 readIndex = 0;
				}

				return key;
		  }
	 }

	 public static final int getLastKey() {
		  return lastKey;
	 }

	 /**
	  * Clears the 240x320 screen to black first. The overlay is drawn instead of any scene except
	  * pause, and a pending message is drawn over the menu, play and state 12 screens.
	  */
	 public void paint(Graphics g) {
		  g.setFont(defaultFont);
		  g.setColor(0);
		  g.fillRect(0, 0, 240, 320);
		  if (loadingOverlay.isLoading() && sceneState != 7) {
				loadingOverlay.draw(g);
		  } else {
				switch (sceneState) {
					 case 0:
						  splashScreen.renderScreen(g);
						  break;
					 case 1:
						  musicPlayer.drawOptions(g, 0);
						  break;
					 case 2:
						  menuScreen.paint(g);
						  if (!messageBox.isEmpty()) {
								drawMessage(g);
						  }
						  break;
					 case 3:
						  drawPlay(g);
						  if (!messageBox.isEmpty()) {
								drawMessage(g);
						  }
						  break;
					 case 4:
						  drawEmpty(g);
						  break;
					 case 7:
						  drawPause(g);
						  break;
					 case 11:
						  musicPlayer.drawOptions(g, 1);
						  break;
					 case 12:
						  towerDefense.paint(g);
						  if (!messageBox.isEmpty()) {
								drawMessage(g);
						  }

						  return;
					 // These states leave only the black fill.
					 case 5:
					 case 6:
					 case 8:
					 case 9:
					 case 10:
				}

		  }
	 }

	 /**
	  * Pause is handled even while loading. Otherwise scenes do not update during loading or while
	  * a message is pending, which freezes the game under the message box.
	  */
	 private void updateScene() {
		  if (sceneState == 7) {
				handlePauseKey();
		  } else {
				if (!loadingOverlay.isLoading()) {
					 if (!messageBox.isEmpty() && sceneState != 7) {
						  return;
					 }

					 switch (sceneState) {
						  // Reading lastKey and then clearing it makes a held key act only once in
						  // these states.
						  case 0: {
								int key = getLastKey();
								clearKeys();
								splashScreen.handleKey(key);
								break;
						  }
						  case 1: {
								int key = getLastKey();
								clearKeys();
								musicPlayer.handleKey(0, key);
								break;
						  }
						  case 2:
								menuScreen.handleKeys();
								break;
						  case 3:
								updatePlay();
								break;
						  case 4:
								restartGame();
								break;
						  case 5:
						  case 6:
						  case 8:
						  case 9:
						  case 10:
						  default:
								break;
						  case 7:
								handlePauseKey();
								break;
						  case 11: {
								int key = getLastKey();
								clearKeys();
								musicPlayer.handleKey(1, key);
								break;
						  }
						  case 12:
								towerDefense.update();
					 }
				}

		  }
	 }

	 private void drawPause(Graphics g) {
		  Tools.fillBackground(g, 0);
		  g.setColor(-1);
		  Tools.drawCenteredString(g, "暂停", 160, -1, defaultFont);
		  g.drawString("继续", 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
	 }

	 /**
	  * Only the 131072 flag resumes; any other queued key is consumed and discarded by clearKeys.
	  * Music restarts unless the restored state is 0 or 1 or the menu is exiting.
	  */
	 private void handlePauseKey() {
		  int key = popKey();
		  clearKeys();
		  switch (key) {
				case 131072:
					 sceneState = prevSceneState;
					 switch (sceneState) {
						  case 0:
						  case 1:
								return;
						  case 2:
								if (!menuScreen.isExiting()) {
									 musicPlayer.startMusic();
								}
								return;
						  default:
								if (!menuScreen.isExiting()) {
									 musicPlayer.startMusic();
								}
					 }
				default:
		  }
	 }

	 private void drawPlay(Graphics g) {
		  playScene.render(g);
	 }

	 private void updatePlay() {
		  playScene.update();
	 }

	 private void drawEmpty(Graphics g) {
	 }

	 /**
	  * Waits until any key is down, then returns to the menu.
	  */
	 private void restartGame() {
		  if (lastKey != 0) {
				clearKeys();
				resetToBoard();
		  }

	 }

	 /**
	  * Wraps back to 0 after overflow so the counter stays non-negative.
	  */
	 private static final void tick() {
		  ++tickCount;
		  if (tickCount < 0) {
				tickCount = 0;
		  }

	 }

	 /**
	  * Pads each frame to 80 ms: a frame that takes 30 ms sleeps 50 ms, and a slower frame does
	  * not sleep.
	  */
	 public void run() {
		  while (true) {
				frameStart = System.currentTimeMillis();
				updateScene();
				tick();
				repaint();
				frameTime = System.currentTimeMillis() - frameStart;
				if (frameTime < 80L) {
					 Tools.sleep(80L - frameTime);
				}
		  }
	 }

	 /**
	  * Wraps text to fit the 164-pixel box and centres the block horizontally. With charWidth 12,
	  * lineChars is 164/12 - 1 = 12 and x is (240 - 144) >> 1 = 48, since the shift binds looser
	  * than the subtraction.
	  */
	 private final void drawMessage(Graphics graphics) {
		  Tools.resetClip(graphics);
		  int lineChars = 164 / charWidth - 1;
		  int top = 50;
		  graphics.drawImage(UiImages.tipBoxImage, 120, top, Graphics.TOP | Graphics.HCENTER);
		  Tools.drawWrappedText(graphics, messageBox.toString(), lineChars, 240 - charWidth * lineChars >> 1, top + 12,
			  214016);
	 }

	 /**
	  * The box has one slot, so a message added while another is showing is dropped.
	  */
	 public static final void showMessage(String message) {
		  messageBox.addMessage(message);
	 }

	 /**
	  * Shows the overlay and collects garbage before reopening the menu, then switches to state 2
	  * and restarts the music.
	  */
	 private final void resetToBoard() {
		  repaint();
		  showLoading(0);
		  System.gc();
		  clearMessage();
		  menuScreen.open();
		  sceneState = 2;
		  musicPlayer.startMusic();
	 }

	 /**
	  * Resets only the width field; the stored message text is untouched.
	  */
	 private static final void clearMessage() {
		  messageBox.resetWidth();
	 }

	 /**
	  * Creates the store if it is missing. The first save adds a record and later saves overwrite
	  * record 1, which holds the whole playScene stream. On any exception the error is printed and
	  * the store is closed.
	  */
	 public void saveGame() {
		  RecordStore rs = null;
		  try {
				rs = RecordStore.openRecordStore(storeName, true);
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				DataOutputStream dataStream = new DataOutputStream(byteStream);
				playScene.save(dataStream);
				byte[] data = byteStream.toByteArray();
				if (rs.getNumRecords() == 0) {
					 rs.addRecord(data, 0, data.length);
				} else {
					 rs.setRecord(1, data, 0, data.length);
				}

				byteStream.close();
				dataStream.close();
				rs.closeRecordStore();
		  } catch (Exception e) {
				System.out.println(e);
				System.out.println("save main rms error");
				try {
					 if (rs != null) rs.closeRecordStore();
				} catch (Exception e2) {
				}
		  }

	 }

	 /**
	  * Opening with create set means a missing store is created empty and false is returned. On
	  * any exception playScene is only replaced if GameScene.load has already returned, and false
	  * is returned.
	  */
	 private boolean loadGame() {
		  RecordStore store = null;
		  try {
				store = RecordStore.openRecordStore(storeName, true);
				if (store.getNumRecords() == 0) {
					 store.closeRecordStore();
					 return false;
				}

				byte[] data = store.getRecord(1);
				ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
				DataInputStream dataStream = new DataInputStream(byteStream);
				playScene = GameScene.load(dataStream);
				byteStream.close();
				dataStream.close();
				store.closeRecordStore();
		  } catch (Exception e) {
				System.out.println("load main rms error!");
				try {
					 if (store != null) store.closeRecordStore();
				} catch (Exception e2) {
				}
				return false;
		  }

		  return true;
	 }

	 public static void setState(byte state) {
		  sceneState = state;
	 }

	 /**
	  * Pauses when the canvas is hidden. The guard keeps a second hide from overwriting
	  * prevSceneState with 7.
	  */
	 public void hideNotify() {
		  if (sceneState != 7) {
				prevSceneState = sceneState;
				musicPlayer.stopMusic();
				sceneState = 7;
				clearMessage();
		  }

	 }
}
