/*
 * Runs the game's front-end menu as a state machine keyed on the byte `state`. `paint` and
 * `handleKeys` each pick the painter or updater for the current state. The intro plays one
 * animation, waits for any key, then plays a second animation before showing the main menu. The
 * main menu has seven entries, leading to role selection, resuming a save, leaving, music, help,
 * about and an exit prompt. Shared images and animations are loaded by `showIntro` or `open`,
 * which must run before painting, and are released before `canvas.startGame()` so the game gets
 * the memory.
 */
package unnamed;

import com.ty.midlet.AppMid;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen implements GameConstants {

	/**
	 * Value 6 (stateHelp + 3) marks help opened from outside this menu through setState.
	 */
	private static final byte stateIntro = 0;
	private static final byte stateMenu = 1;
	private static final byte stateMusic = 2;
	private static final byte stateHelp = 3;
	private static final byte stateAbout = 4;
	private static final byte stateExit = 5;
	private static final byte stateGender = 7;

	/**
	 * Phase 0 steps through the intro animation, phase 1 holds its last frame and waits for any
	 * key, and phase 2 plays the menu animation once before switching to the main menu.
	 */
	private byte introPhase;
	private byte state;

	private MusicPlayer musicPlayer = null;
	private MainCanvas canvas;

	/**
	 * Advanced once per `updateIntro` call and used as the part index within pose 0 of the
	 * animation being played.
	 */
	private int frameIndex;
	/**
	 * Ranges 0..6 with wraparound, and is also the frame drawn from pose 1 of `menuAnim`, so each
	 * entry's highlight is a whole frame.
	 */
	private byte menuIndex;
	private byte subIndex;
	/**
	 * Set to 1 after key 4 and to 0 after key 8, recording the direction of the last cursor move.
	 */
	private byte menuCursorActive;
	private final byte maxMenuIndex = 7;
	private RichText helpText;
	private RichText aboutText;
	private ActionSet maleRole; // male role
	private ActionSet femaleRole; // female role
	private Image maleInfoImage; // male description
	private Image femaleInfoImage; // female description
	/**
	 * Wraps in both directions, is copied to `PlayerRole.gender` on confirm, and is reset to 0
	 * when the role resources are released.
	 */
	private int genderChoice; // 0 = male, 1 = female
	private final String helpTextBlock = "菜地帮助\n按照植物的需求来培养植物，长时间不进行操作植物的品质将降低。\n浇水—快捷键1\n施肥—快捷键3\n除虫—快捷键7\n音乐—快捷键9\n收获—快捷键0\n市集帮助\n在货柜上出售货物，成功出售后，收取5金币摊位费。出售的价格高低、叫卖、装饰影响购买人气，出售的货物可以下架但一样收取摊位费。\n上货—快捷键1\n装饰—快捷键3\n叫卖—快捷键7\n结账—快捷键9\n下架—快捷键0\n塔防帮助\n在适当的位置摆放炮塔抵御僵尸的入侵。\n声望帮助\n捐款决定声望的高低，一方声望增加，另一方声望相应降低。\n按键帮助\n左软键游戏中调出菜单，右软键返回，数字5键和导航中键确定，数字2、8、4、6对应导航键上下左右。\n";
	private final String aboutTextBlock = "Example Games 示例游戏公司\n明日在线 今日再现\n北京客服：010-12345678\nservice@portal.example\n版本号:1.0.0\n";
	private final String url = "http://games.portal.example/gamecms/go/jpgd";
	/**
	 * When false, the exit screen shows the confirm prompt; the first confirm sets it to true and
	 * shows the logo page, and a second confirm leaves.
	 */
	private boolean exitQuerying;
	private Image exitLogo;
	private ActionSet introAnim; // intro animation
	private ActionSet menuAnim; // main menu animation
	private Image backImage; // background
	private Image greenWordImage; // green word
	private Image copImage; // cop
	private Image pinkWordImage; // pink word
	private Image zhiImage; // zhi word
	private Image cloudImage; // cloud

	/**
	 * Both text panes use the same 146x132 box and line settings, so help and about are laid out
	 * identically and drawn at the same spot.
	 */
	public MenuScreen(MainCanvas nav) {
		canvas = nav;
		musicPlayer = MusicPlayer.getInstance();
		if (helpText == null) {
			helpText = new RichText(helpTextBlock, 146, 132, 2,
					GameConstants.lineHeight, GameConstants.defaultFont);
		}
		if (aboutText == null) {
			aboutText = new RichText(aboutTextBlock, 146, 132, 2,
					GameConstants.lineHeight, GameConstants.defaultFont);
		}
	}

	/**
	 * Returns to the main menu with the cursor on the first entry; `loadMenuImages` rebuilds
	 * `menuAnim` on every call even when the images are cached.
	 */
	public void open() {
		menuCursorActive = 0;
		menuIndex = 0;
		subIndex = 0;
		state = stateMenu;
		loadMenuImages();
	}

	/**
	 * Each frame is cleared before the current state draws, and states 3 and 6 share the help
	 * painter.
	 */
	public void paint(Graphics g) {
		Tools.fillBackground(g, 0);
		switch (state) {
		case stateIntro:
			paintIntro(g);
			break;
		case stateMenu:
			paintMenu(g);
			break;
		case stateMusic:
			paintMusic(g);
			break;
		case stateHelp:
		case stateHelp + 3:
			paintHelp(g);
			break;
		case stateAbout:
			paintAbout(g);
			break;
		case stateExit:
			paintExit(g);
			break;
		case stateGender:
			paintGenderSelect(g);
			break;
		}
	}

	private void paintGenderSelect(Graphics g) {
		// Each image is centred on x = 120.
		int y = 3 * 10;
		Tools.drawOkBack(g);
		g.drawImage(UiImages.tipBoxImage, 120, y, Graphics.TOP | Graphics.HCENTER);
		g.drawImage(UiImages.panelImage, 120, y + UiImages.tipBoxImage.getHeight(), Graphics.TOP | Graphics.HCENTER);

		int t = MainCanvas.tickCount;
		if (genderChoice == 0) {
			g
					.drawImage(maleInfoImage, 120, y + UiImages.tipBoxImage.getHeight()
							+ 20, 17);
			y += 10;

			UiImages.arrowAction.drawPoseFrame(g, t, 0, 84, y);

			y += 60;
			maleRole.drawPoseFrame(g, t, 5, 84, y);// male

			femaleRole.drawPoseFrame(g, t, 1, 156, y);// female
		} else {
			g.drawImage(femaleInfoImage, 120, y + UiImages.tipBoxImage.getHeight()
					+ 20, 17);

			y += 10;
			UiImages.arrowAction.drawPoseFrame(g, t, 0, 156, y);
			y += 60;

			maleRole.drawPoseFrame(g, t, 1, 84, y);// male
			femaleRole.drawPoseFrame(g, t, 5, 156, y);// female
		}
	}

	/**
	 * Called every tick, and each branch consumes its own keys.
	 */
	public void handleKeys() {
		switch (state) {
		case stateIntro:
			updateIntro();
			break;
		case stateMenu:
			updateMainMenu();
			break;

		case stateMusic:
			int key = MainCanvas.getLastKey();
			// Keys are cleared before being forwarded so a single press reaches the music options
			// only once.
			MainCanvas.clearKeys();
			musicPlayer.handleKey(1, key);
			break;
		case stateHelp:
		case stateHelp + 3:
			updateHelp();
			break;
		case stateAbout:
			updateAbout();
			break;
		case stateExit:
			updateExit();
			break;
		case stateGender:
			updateGenderSelect();
			break;
		}
	}

	/**
	 * Help text scrolls on every tick, whether or not a key is pressed.
	 */
	private void updateHelp() {
		if (helpText != null) {
			helpText.scroll();
		}

		if (MainCanvas.getLastKey() == 131072) {
			MainCanvas.clearKeys();
			// State 6 means help was opened from outside, so back hands control to canvas state 3
			// instead of this menu.
			if (state == stateHelp + 3)
				MainCanvas.setState((byte) 3);
			else
				state = stateMenu;
		}
	}

	private void paintIntro(Graphics g) {
		g.drawImage(backImage, 0, 0, 0);
		switch (introPhase) {
		case 0:
			introAnim.drawPose(g, 0, frameIndex, 120, 160);
			break;
		case 1:
			introAnim.drawPose(g, 0, frameIndex, 120, 160);
			Tools.resetClip(g);
			// The prompt blinks: it is visible for 4 ticks out of every 8, for example shown on
			// ticks 0–3 and hidden on ticks 4–7.
			if (MainCanvas.tickCount % 8 < 4) {
				Tools.drawOutlinedString(g, "任意键继续", 120, 318, -1, 0,
						(byte) 1, Graphics.BOTTOM | Graphics.HCENTER);
			}
			break;
		case 2:
			if (menuAnim != null) {
				menuAnim.drawPose(g, 0, frameIndex, 120, 160);
			}
			break;
		}
	}

	private void updateIntro() {
		switch (introPhase) {
		case 0:
			frameIndex++;
			// Once `frameIndex` passes the last part it is clamped back to that part, so phase 1
			// keeps showing the final frame.
			if (frameIndex > introAnim.getPartCount(0) - 1) {
				introPhase = 1;
				frameIndex = introAnim.getPartCount(0) - 1;
			}
			break;
		case 1:
			if (MainCanvas.getLastKey() != 0) {
				MainCanvas.clearKeys();
				introPhase = 2;
				// The intro animation is freed before the menu one is built, so only one animation
				// is held at a time. Images loaded by `showIntro` are reused because `backImage`
				// is still set.
				releaseIntroAnim();
				loadMenuImages();
				frameIndex = 0;
			}
			break;
		case 2:
			frameIndex++;
			// After the menu animation's last part, control moves to the main menu and
			// `introPhase` returns to 0.
			if (frameIndex > menuAnim.getPartCount(0) - 1) {
				introPhase = 0;
				state = stateMenu;
				frameIndex = 0;
			}
			break;
		}
	}

	private void paintMenu(Graphics g) {
		g.drawImage(backImage, 0, 0, 0);
		if (menuAnim != null) {
			menuAnim.drawPose(g, 1, menuIndex, 120, 160);
		}
	}

	/**
	 * The guard on `maleInfoImage` makes re-entry after a back press reuse the already loaded
	 * roles and images.
	 */
	private void loadGenderResources() {
		if (maleInfoImage == null) {
			maleRole = ActionSet.load("/role/p_01.act", new Image[] {
					Tools.getCachedImage("/role/p_01.p"),
					Tools.getCachedImage("/role/p_skill.p"),
					Tools.getCachedImage("/role/yingzi.p"),
					Tools.getCachedImage("/role/p_01xiao.p") });

			femaleRole = ActionSet.load("/role/p_02.act", new Image[] {
					Tools.getCachedImage("/role/p_02.p"),
					Tools.getCachedImage("/role/p_skill.p"),
					Tools.getCachedImage("/role/yingzi.p"),
					Tools.getCachedImage("/role/p_02xiao.p") });

			maleInfoImage = Tools.loadPImage("/menu/maleinfo.p");
			femaleInfoImage = Tools.loadPImage("/menu/femaleinfo.p");
		}
	}

	/**
	 * Precondition: `loadGenderResources` must have run, because both role sets are released
	 * without null checks.
	 */
	private void releaseGenderResources() {
		maleInfoImage = null;
		femaleInfoImage = null;
		maleRole.release();
		maleRole = null;
		femaleRole.release();
		femaleRole = null;
		genderChoice = 0;
	}

	private void updateGenderSelect() {
		// Only one key is taken per tick; `clearKeys` drops anything else queued.
		int key = MainCanvas.popKey();
		MainCanvas.clearKeys();
		switch (key) {
		case 1:
			genderChoice--;
			if (genderChoice < 0) {
				genderChoice = 1;
			}
			break;
		case 2:
			genderChoice++;
			if (genderChoice > 1) {
				genderChoice = 0;
			}
			break;
		// The menu and role resources are freed before `startGame`, so none of them stay in memory
		// during play.
		case 16:
		case 65536:
			PlayerRole.gender = genderChoice;
			releaseMenuImages();
			releaseGenderResources();
			canvas.startGame();
			break;
		// Going back keeps the role resources loaded; the load guard then skips reloading them on
		// the next entry.
		case 131072:
			state = stateMenu;
			menuIndex = 0;
			break;
		}
	}

	private void updateMainMenu() {
		int key = MainCanvas.popKey();
		MainCanvas.clearKeys();
		switch (key) {
		case 4:
			menuCursorActive = 1;
			// Moving up from entry 0 wraps to 6, and moving down from 6 wraps to 0.
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = 6;
			}
			if (menuIndex == 0) {
				subIndex = 0;
			}
			break;
		case 8:
			menuCursorActive = 0;
			menuIndex++;
			if (menuIndex > 6) {
				menuIndex = 0;
				subIndex = 0;
			}
			break;
		case 16:
		case 65536:
			switch (menuIndex) {
			case 0:
				loadGenderResources();
				state = stateGender;
				break;
			case 1:
				// When there is no save, this returns false; a message is then shown and the menu
				// stays in place.
				boolean ok = canvas.resumeSaved();
				if (!ok)
					MainCanvas.showMessage("没有存档");
				break;
			case 2:
				exitGame();
				AppMid.exitMidlet();
				break;
			case 3:
				state = stateMusic;
				break;
			case 4:
				state = stateHelp;
				break;
			case 5:
				state = stateAbout;
				break;
			case 6:
				state = stateExit;
				// Music stops on the exit prompt and is restarted in `updateExit` if the user
				// backs out.
				musicPlayer.stopMusic();
				break;
			}
			break;
		}
	}

	private void paintMusic(Graphics g) {
		musicPlayer.drawOptions(g, 1);
		Tools.drawBack(g);
	}

	private void paintHelp(Graphics g) {
		Tools.drawCenteredString(g, "游戏帮助", 10, -1, GameConstants.defaultFont);
		g.drawImage(UiImages.panelImage, 120, 80, Graphics.TOP | Graphics.HCENTER);
		Tools.drawBack(g);
		if (helpText != null) {
			// The text is drawn at x 45, y 90, just inside the panel drawn from y 80.
			helpText.draw(g, 15 * 3, 90);
		}
	}

	private void paintAbout(Graphics g) {
		Tools.drawCenteredString(g, "游戏关于", 10, -1, GameConstants.defaultFont);
		g.drawImage(UiImages.panelImage, 120, 80, Graphics.TOP | Graphics.HCENTER);
		Tools.drawBack(g);
		if (aboutText != null) {
			aboutText.draw(g, 15 * 3, 90);
		}
	}

	private void updateAbout() {
		if (aboutText != null) {
			aboutText.scroll();
		}
		if (MainCanvas.getLastKey() == 131072) {
			MainCanvas.clearKeys();
			state = stateMenu;
		}
	}

	/**
	 * Blacks out the 240x320 screen. The left label is always confirm, and the right label reads
	 * back before the first confirm and exit after it.
	 */
	private void paintExit(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		if (exitQuerying) {
			g.drawImage(exitLogo, 120, 160,
					Graphics.VCENTER | Graphics.HCENTER);
			Tools.drawCenteredString(g, "更多精彩游戏", 140, -1,
					GameConstants.defaultFont);
			Tools.drawCenteredString(g, "尽在游戏频道", 165, -1,
					GameConstants.defaultFont);
			g.drawString("退出", 240, 320, Graphics.RIGHT | Graphics.BOTTOM);

			Tools.drawCenteredString(g, "wap.portal.example", 190, -1, GameConstants.defaultFont);
		} else {
			Tools.drawCenteredString(g, "确认退出？", 45 * 2, -1, GameConstants.defaultFont);
			g.drawString("返回", 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
		}
		g.drawString("确定", 0, 320, Graphics.LEFT | Graphics.BOTTOM);
	}

	/**
	 * True only while the exit prompt, state 5, is active.
	 */
	public boolean isExiting() {
		if (state == stateExit)
			return true;
		else
			return false;
	}

	/**
	 * Starts a `LinkOpener` for this menu, then blocks the caller for 100 ms before returning; an
	 * interruption is only printed.
	 */
	private void exitGame() {
		LinkOpener opener = new LinkOpener(this);
		opener.start();
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void updateExit() {
		int key = MainCanvas.getLastKey();
		MainCanvas.clearKeys();
		switch (key) {
		case 65536:
			// A failed logo load is only printed, and `exitQuerying` is set either way.
			if (!exitQuerying) {
				try {
					exitLogo = Image.createImage("/logo/last.png");
				} catch (IOException e) {
					System.out.println("load last error");
				}
				exitQuerying = true;
			} else {
				exitLogo = null;
				exitGame();
				AppMid.exitMidlet();
			}
			break;
		// Before the first confirm, back returns to the menu and restarts music; after it, back
		// leaves as well.
		case 131072:
			if (!exitQuerying) {
				exitLogo = null;
				exitQuerying = false;
				state = stateMenu;
				musicPlayer.startMusic();
			} else {
				AppMid.exitMidlet();
			}
			break;
		}
	}

	/**
	 * The six shared images load once, guarded by `backImage`, while `menuAnim` is rebuilt on each
	 * call and takes the cached images as its last five parts.
	 */
	private void loadMenuImages() {
		if (backImage == null) {
			backImage = Tools.loadPImage("/menu/back.p");
			greenWordImage = Tools.loadPImage("/menu/greenword.p");
			copImage = Tools.loadPImage("/menu/cop.p");
			cloudImage = Tools.loadPImage("/menu/cloud.p");
			pinkWordImage = Tools.loadPImage("/menu/pinkword0.p");
			zhiImage = Tools.loadPImage("/menu/zhi.p");
		}
		menuAnim = ActionSet.load("/menu/CG02.act", new Image[] {
				Tools.loadPImage("/menu/selector.p"),
				Tools.loadPImage("/menu/selector1.p"),
				Tools.loadPImage("/menu/foot.p"),
				Tools.loadPImage("/menu/cloud1.p"), cloudImage, copImage,
				greenWordImage, pinkWordImage, zhiImage });
	}

	/**
	 * Shows the loading screen, loads the shared images without checking for existing ones, and
	 * builds the intro animation from them; `loadMenuImages` later reuses those same images.
	 */
	public void showIntro() {
		canvas.showLoading(0);
		Tools.sleep(50);
		state = stateIntro;
		introPhase = 0;
		backImage = Tools.loadPImage("/menu/back.p");
		greenWordImage = Tools.loadPImage("/menu/greenword.p");
		copImage = Tools.loadPImage("/menu/cop.p");
		cloudImage = Tools.loadPImage("/menu/cloud.p");
		pinkWordImage = Tools.loadPImage("/menu/pinkword0.p");
		zhiImage = Tools.loadPImage("/menu/zhi.p");
		introAnim = ActionSet.load("/menu/CG01.act", new Image[] {
				Tools.loadPImage("/menu/children.p"), greenWordImage,
				Tools.loadPImage("/menu/icon1.p"),
				Tools.loadPImage("/menu/icon2.p"),
				Tools.loadPImage("/menu/pinkword.p"), pinkWordImage, zhiImage,
				copImage, cloudImage, });
	}

	private void releaseIntroAnim() {
		if (introAnim != null) {
			introAnim.release();
			introAnim = null;
		}
	}

	/**
	 * Drops every menu image reference and the animation, then requests garbage collection;
	 * `menuIndex` is reset so the next `open` starts at the top.
	 */
	private void releaseMenuImages() {
		backImage = null;
		greenWordImage = null;
		copImage = null;
		pinkWordImage = null;
		zhiImage = null;
		cloudImage = null;
		if (menuAnim != null) {
			menuAnim.release();
			menuAnim = null;
		}
		System.gc();
		subIndex = 0;
		menuIndex = 0;
	}

	/**
	 * The int is narrowed to a byte; passing 6 opens help in a mode where back returns to canvas
	 * state 3.
	 */
	public void setState(int s) {
		state = (byte) s;
	}
}
