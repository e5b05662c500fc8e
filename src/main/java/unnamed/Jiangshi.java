/*
 * A walking enemy that moves along a path of 24-pixel tiles, turns at marker tiles, loses hp to
 * tower hits and increments GameData.damage when it reaches the exit tile. The constructor sets
 * stats from kind and difficulty and loads shared frame images once into static fields, which
 * release clears. On each tick, update moves the walker, snaps it onto corners and ages its
 * effects. draw paints the body, slow icon and health bar, and renderOverlay paints effects and
 * hit animations. takeDamage queues a hit animation and pays gold once, on the killing hit.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Jiangshi extends Drawable{
    private byte kind;
    private int speed;
    private int hp;
    private int maxHp;
    /**
     * Starts false and the constructor never sets it, so update and draw do nothing until
     * setAlive(true) is called. It is cleared on reaching the exit or on the killing hit.
     */
    private boolean alive;
    private int pixelX;
    private int pixelY;
    /**
     * 0 moves up (pixelY falls), 1 moves down, 2 moves left and 3 moves right.
     */
    private int direction;
    private boolean slowed;
    // the tower whose hit set slowed; only that tower lifts it
    Tower slowedBy;
    /**
     * Pose index passed to the animation: 0 after moving left and 1 after moving right. Vertical
     * moves keep the last value.
     */
    private int facing;
    private int level;
    /**
     * Hit animations: each takeDamage call adds one, and updateSkills removes it once its own draw
     * has stopped playing.
     */
    Vector skillEffects;
    Vector effects;
    ActionSet animation;
    static Image frame1;
    static Image frame2;
    static Image frame3;
    static Image frame4;
    static Image slowIcon;

    public Jiangshi(byte kind, int pixelX, int pixelY, int direction, int difficulty) {
        this.kind = kind;
        this.pixelX = pixelX;
        this.pixelY = pixelY;
        this.direction = direction;
        this.configure(difficulty);
    }

    private void loadImages() {
        // Only frame1 is tested, so all five images load together and are shared by every walker
        // until release clears the frames.
        if (frame1 == null) {
            frame1 = Tools.getCachedImage("/tower/m5_jiangshi1.p");
            frame2 = Tools.getCachedImage("/tower/m5_jiangshi2.p");
            frame3 = Tools.getCachedImage("/tower/m5_jiangshi3.p");
            frame4 = Tools.getCachedImage("/tower/m5_jiangshi4.p");
            slowIcon = Tools.getCachedImage("/tower/skill_02.p");
        }

    }

    /**
     * Clears the frames shared by all walkers. The next walker constructed reloads them because
     * frame1 is null again.
     */
    public void release() {
        this.animation.release();
        this.animation = null;
        frame1 = null;
        frame2 = null;
        frame3 = null;
        frame4 = null;
    }

    private void configure(int difficulty) {
        this.loadImages();
        this.skillEffects = new Vector(2, 2);
        this.effects = new Vector(2, 2);
        // Example: difficulty 2 gives hp 140 and level 4, and kind 5 then doubles both hp and
        // maxHp to 280.
        this.hp = 100 + difficulty * 20;
        this.maxHp = this.hp;
        this.level = 2 + difficulty;
        // Kinds 3 and 4 share one animation and differ only in speed. A kind outside 0 to 5 gets
        // no speed or animation.
        switch(this.kind) {
            case 0:
                this.speed = 4;
                this.animation = ActionSet.load("/tower/m5_jiangshi1.act",new Image[]{frame1});
                break;
            case 1:
                this.speed = 4;
                this.animation = ActionSet.load("/tower/m5_jiangshi2.act",new Image[]{frame1});
                break;
            case 2:
                this.speed = 6;
                this.animation = ActionSet.load("/tower/m5_jiangshi3.act",new Image[]{frame2});
                break;
            case 3:
                this.speed = 6;
                this.animation = ActionSet.load("/tower/m5_jiangshi5.act",new Image[]{frame4});
                break;
            case 4:
                this.speed = 8;
                this.animation = ActionSet.load("/tower/m5_jiangshi5.act",new Image[]{frame4});
                break;
            case 5:
                this.maxHp = this.hp <<= 1;
                this.speed = 4;
                this.animation = ActionSet.load("/tower/m5_jiangshi4.act",new Image[]{frame3});
        }

    }

    private int getReward() {
        // Kind 3 pays 3*10+5 = 35 gold.
        return this.kind * 10 + 5;
    }

    public boolean isAlive() {
        return this.alive;
    }

    public void update(byte[][] map) {
        if (this.alive) {
            // reached the exit tile
            if (map[this.pixelY / 24][this.pixelX / 24] == 100) {
                ++GameData.damage;
                this.alive = false;
            }

            // Slowing halves the step with a shift: speed 4 gives 2, 6 gives 3 and 8 gives 4.
            int step = this.speed;
            if (this.slowed) {
                step >>= 1;
            }

            switch(this.direction) {
                case 0:
                    this.pixelY -= step;
                    break;
                case 1:
                    this.pixelY += step;
                    break;
                case 2:
                    this.facing = 0;
                    this.pixelX -= step;
                    break;
                case 3:
                    this.facing = 1;
                    this.pixelX += step;
            }

            // Turning is checked after the move, so it sees the tile the walker has just entered.
            this.turnAtCorner(map, step);
            this.updateEffects();
            this.updateSkills();
        }
    }

    private void updateEffects() {
        for(int i = 0; i < this.effects.size(); ++i) {
            ImageEffect effect = (ImageEffect)this.effects.elementAt(i);
            effect.update(this);
            if (!effect.isAlive()) {
                // Stepping i back after a removal keeps the element that shifts into slot i from
                // being skipped.
                this.effects.removeElementAt(i--);
            }
        }

    }

    private void drawEffects(Graphics g) {
        for(int i = 0; i < this.effects.size(); ++i) {
            ((ImageEffect)this.effects.elementAt(i)).draw(g);
        }

    }

    // tiles 1-4 turn the walker up, down, left or right once it reaches the tile centre
    private void turnAtCorner(byte[][] map, int step) {
        // Rows come from pixelY and columns from pixelX, so the map is indexed map[row][col], and
        // each tile's centre lies 12 px into its cell.
        int row = this.pixelY / 24;
        int col = this.pixelX / 24;
        byte tile = map[row][col];
        int centerX = col * 24 + 12;
        int centerY = row * 24 + 12;
        switch(tile) {
            case 1:
                // The test is strict. Right after a turn the walker moves exactly step pixels off
                // centre, so the distance equals step and it does not snap back. Example: with
                // centre x 60, moving right at x 57 with step 4 gives 3 < 4, so it snaps to 60 and
                // turns.
                if (this.distanceTo(this.direction, centerX, centerY) < step) {
                    this.direction = 0;
                    this.pixelX = centerX;
                    this.pixelY = centerY;
                }
                break;
            case 2:
                if (this.distanceTo(this.direction, centerX, centerY) < step) {
                    this.direction = 1;
                    this.pixelX = centerX;
                    this.pixelY = centerY;
                }
                break;
            case 3:
                if (this.distanceTo(this.direction, centerX, centerY) < step) {
                    this.direction = 2;
                    this.pixelX = centerX;
                    this.pixelY = centerY;
                }
                break;
            case 4:
                if (this.distanceTo(this.direction, centerX, centerY) < step) {
                    this.direction = 3;
                    this.pixelX = centerX;
                    this.pixelY = centerY;
                }
        }

    }

    public void draw(Graphics g) {
        if (this.alive) {
            this.drawBody(g);
            Tools.resetClip(g);
            this.drawHealthBar(g);
        }

    }

    /**
     * Unlike draw, this ignores alive, so effects and hit animations keep painting after the
     * walker dies.
     */
    public void renderOverlay(Graphics g) {
        Tools.resetClip(g);
        this.drawEffects(g);
        this.drawSkills(g);
    }

    private void drawBody(Graphics g) {
        this.animation.drawPoseFrame(g, MainCanvas.tickCount, facing, this.pixelX,this.pixelY);
        if (this.slowed) {
            Tools.resetClip(g);
            g.drawImage(slowIcon, this.pixelX, this.pixelY, Graphics.VCENTER | Graphics.HCENTER);
        }

    }

    private void drawHealthBar(Graphics g) {
        // The bar sits 50 px above and 5 px left of the walker. The fill spans hp*40/maxHp pixels:
        // for example, hp 70 of 140 fills 20 of the 40 inner pixels.
        int barY = this.pixelY - 50;
        int barX = this.pixelX - 5;
        g.setColor(16777215);
        g.drawRect(barX, barY, 41, 2);
        g.setColor(16711680);
        g.fillRect(barX + 1, barY + 1, this.hp * 40 / this.maxHp, 1);
    }

    private void updateSkills() {
        for(int i = 0; i < this.skillEffects.size(); ++i) {
            SkillEffect skill = (SkillEffect)this.skillEffects.elementAt(i);
            // Removal depends on SkillEffect.draw clearing playing, so hit animations expire only
            // as renderOverlay draws them.
            if (!skill.isPlaying()) {
                this.skillEffects.removeElementAt(i);
            }
        }

    }

    private void drawSkills(Graphics g) {
        // Hit animations are drawn one tile height (24 px) above the walker's position.
        for(int i = 0; i < this.skillEffects.size(); ++i) {
            ((SkillEffect)this.skillEffects.elementAt(i)).draw(g, this.pixelX, this.pixelY - 24);
        }

    }

    public void setAlive(boolean alive) {
        this.alive = alive;
    }

    public int getPixelX() {
        return this.pixelX;
    }

    public int getDepth() {
        return this.pixelY;
    }

    public void setSlowed(boolean slowed) {
        this.slowed = slowed;
    }

    private int distanceTo(int dir, int targetX, int targetY) {
        // Measures distance only along the axis of dir. Any other value returns 0.
        switch(dir) {
            case 0:
            case 1:
                return Math.abs(this.pixelY - targetY);
            case 2:
            case 3:
                return Math.abs(this.pixelX - targetX);
            default:
                return 0;
        }
    }

    public void takeDamage(int damage) {
        // A hit animation is queued for every hit, even on a walker already at zero hp or below.
        this.skillEffects.addElement(new SkillEffect());
        this.hp -= damage;
        // Example: hp 30 hit for 50 drops to -20, and -20+50 is above 0, so gold is paid. A
        // further hit for 10 gives -30, and -30+10 is not above 0, so gold is not paid twice.
        if (this.hp <= 0 && this.hp + damage > 0) {
            // Gold is paid only here, when a hit brings hp from above zero to zero or below.
            this.alive = false;
            GameData.gold += this.getReward();
        }

    }

    public int getDirection() {
        return this.direction;
    }

    public int getKind() {
        return this.kind;
    }
}
