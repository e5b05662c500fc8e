/*
 * A startup scene on a 240x320 screen that runs as a small state machine in stage: a timed title
 * display, a wait for the player's sound choice, then animated logo frames before control passes
 * to the menu. renderScreen advances the stage by counting rendered frames in tick. handleKey acts
 * only in stage 1, where it records the music setting and moves to stage 2. Images for the later
 * stages load when stage 0 ends, and release drops every image before the menu is shown.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen implements Scene {
    private Image background;
    private Image logoZero;
    private Image logoOne;
    private Image logoTwo;
    private Image logoFive;
    private Image logoFiftyOne;
    private Image logoFiftyTwo;
    private Image logoCp;
    private Image logoSp;
    private Image soundIcon;
    private Image titleImage;
    private int [] columnX;
    /**
     * 0 is the title, 1 the sound prompt and 2 to 4 the logo animation. Nothing in renderScreen
     * moves past stage 1; only handleKey does.
     */
    private int stage;
    /**
     * Counts frames rendered in the current stage and is reset to 0 at each timed stage change.
     */
    private byte tick;

    public SplashScreen() {
        // Logo column centres before renderScreen adds its 32-px offset.
        this.columnX = new int[]{35, 87, 139};
        this.loadTitleImages();
    }

    private void loadTitleImages() {
        this.logoTwo = Tools.loadImage("/logo/logo2.png");
        this.soundIcon = Tools.loadImage("/logo/sound.png");
        this.titleImage = Tools.loadImage("/logo/title.png");
    }

    private void loadLogoImages() {
        this.background = Tools.loadImage("/logo/bg.png");
        this.logoFiftyOne = Tools.loadImage("/logo/logo51.png");
        this.logoFiftyTwo = Tools.loadImage("/logo/logo52.png");
        this.logoCp = Tools.loadImage("/logo/logoCP.png");
        this.logoSp = Tools.loadImage("/logo/logoSP.png");
        this.logoFive = Tools.loadImage("/logo/logo5.png");
        this.logoZero = Tools.loadImage("/logo/logo0.png");
        this.logoOne = Tools.loadImage("/logo/logo1.png");
    }

    private void release() {
        this.background = null;
        this.logoZero = null;
        this.logoOne = null;
        this.logoTwo = null;
        this.logoFive = null;
        this.logoFiftyOne = null;
        this.logoFiftyTwo = null;
        this.logoCp = null;
        this.logoSp = null;
        this.soundIcon = null;
        this.titleImage = null;
        this.stage = 0;
        this.tick = 0;
        // Requests collection of the images just dropped.
        System.gc();
    }

    public void renderScreen(Graphics g) {
        int offsetX = 32;
        g.setColor(0);
        // The whole screen is cleared each frame before the stage's images are drawn.
        g.fillRect(0, 0, 240, 320);
        switch(this.stage) {
            case 0:
                // The title's bottom sits at y=160 and the logo's top at y=170.
                g.drawImage(this.titleImage, 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
                g.drawImage(this.logoTwo, 120, 170, Graphics.TOP | Graphics.HCENTER);
                ++this.tick;
                // The title holds for 31 frames (tick 1 to 31), then the remaining logo images are
                // loaded.
                if (this.tick > 30) {
                    this.tick = 0;
                    ++this.stage;
                    this.loadLogoImages();
                }
                break;
            case 1:
                g.drawImage(this.titleImage, 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
                g.drawImage(this.logoTwo, 120, 170, Graphics.TOP | Graphics.HCENTER);
                // Stage 1 adds the sound prompt at the bottom edge and waits.
                g.drawImage(this.soundIcon, 120, 320, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            case 2:
                ++this.tick;
                // tick reaches 5 on the fifth frame. The stage then advances and the title and
                // sound images are dropped, yet this frame still draws the three logos.
                if (this.tick > 4) {
                    this.tick = 0;
                    ++this.stage;
                    this.soundIcon = null;
                    this.titleImage = null;
                }

                g.drawImage(this.background, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
                // Each logo is centred on x = 67, 119 and 171.
                g.drawImage(this.logoTwo, offsetX + this.columnX[0], 160, Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(this.logoZero, offsetX + this.columnX[1], 160, Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(this.logoOne, offsetX + this.columnX[2], 160, Graphics.VCENTER | Graphics.HCENTER);
                break;
            case 3:
                ++this.tick;
                g.drawImage(this.background, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
                // Frame 1 shows logoFive in all three columns, and frames 2 to 14 alternate two
                // patterns by tick parity. Frame 15 draws only the background and moves to stage
                // 4.
                if (this.tick < 2) {
                    g.drawImage(this.logoFive, offsetX + this.columnX[0], 160, Graphics.VCENTER | Graphics.HCENTER);
                    g.drawImage(this.logoFive, offsetX + this.columnX[1], 160, Graphics.VCENTER | Graphics.HCENTER);
                    g.drawImage(this.logoFive, offsetX + this.columnX[2], 160, Graphics.VCENTER | Graphics.HCENTER);
                } else if (this.tick < 15) {
                    if (this.tick % 2 == 0) {
                        g.drawImage(this.logoFiftyTwo, offsetX + this.columnX[0], 160, Graphics.VCENTER | Graphics.HCENTER);
                        g.drawImage(this.logoFiftyOne, offsetX + this.columnX[1], 160, Graphics.VCENTER | Graphics.HCENTER);
                        g.drawImage(this.logoFiftyTwo, offsetX + this.columnX[2], 160, Graphics.VCENTER | Graphics.HCENTER);
                    } else {
                        g.drawImage(this.logoFiftyOne, offsetX + this.columnX[0], 160, Graphics.VCENTER | Graphics.HCENTER);
                        g.drawImage(this.logoFiftyTwo, offsetX + this.columnX[1], 160, Graphics.VCENTER | Graphics.HCENTER);
                        g.drawImage(this.logoFiftyOne, offsetX + this.columnX[2], 160, Graphics.VCENTER | Graphics.HCENTER);
                    }
                } else {
                    ++this.stage;
                    this.tick = 0;
                }
                break;
            case 4:
                ++this.tick;
                g.drawImage(this.background, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(this.logoCp, offsetX + this.columnX[0], 160, Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(this.logoTwo, offsetX + this.columnX[1], 160, Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(this.logoSp, offsetX + this.columnX[2], 160, Graphics.VCENTER | Graphics.HCENTER);
                // After 21 frames of the final logos, the images are released, then the menu intro
                // is shown, MainCanvas state is set to 2 and music starts, in that order.
                if (this.tick > 20) {
                    this.tick = 0;
                    this.release();
                    MainCanvas.getInstance().menuScreen.showIntro();
                    MainCanvas.setState((byte)2);
                    MainCanvas.musicPlayer.startMusic();
                }
        }

    }

    public void handleKey(int key) {
        if (this.stage == 1) {
            // Key codes 65536 and 16 turn music on and 131072 turns it off. Any other key leaves
            // stage 1 waiting.
            if (key == 65536 || key == 16) {
                MusicPlayer.getInstance().setMusicOn(true);
                this.stage = 2;
            } else if (key == 131072) {
                MusicPlayer.getInstance().setMusicOn(false);
                this.stage = 2;
            }

        }
    }
}
