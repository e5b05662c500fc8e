/*
 * A purchasable plant item of subtype 2, identified by plantType, with a changeable price, a fixed
 * worth and a cooldown. Instances are written to and read back from data streams. The animation is
 * loaded on demand according to plantType and released by dispose.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plant subtype 2. save writes type, price and cooldown in that order, and load must read them in
 * the same order.
 */
public class Reward extends Plant {
    private int plantType;
    private int quantity;
    private int cooldown;
    private int price;
    ActionSet animation;

    public Reward(int plantType) {
        super((byte)2);
        this.plantType = plantType;
        this.quantity = 1;
        this.resetDefaults();
    }

    private void resetDefaults() {
        this.price = 200;
        this.cooldown = 4;
    }

    public int getCount() {
        return 1;
    }

    public int getIconIndex() {
        return this.plantType;
    }

    public int getKind() {
        return this.plantType;
    }

    /**
     * Sale value and price both report price. setPrice replaces it.
     */
    public int getSaleValue() {
        return this.price;
    }

    public int getPrice() {
        return this.price;
    }

    /**
     * Always 200, whatever setPrice has set.
     */
    public int getWorth() {
        return 200;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public static Reward load(DataInputStream stream) {
        Reward reward = null;

        try {
            int type = stream.readInt();
            // The constructor applies the default price 200 and cooldown 4, and the next two reads
            // replace them.
            reward = new Reward(type);
            reward.price = stream.readInt();
            reward.cooldown = stream.readInt();
        } catch (IOException e) {
            System.out.println(e);
            System.out.println("read reward error");
        }

        return reward;
    }

    public void save(DataOutputStream stream) {
        try {
            stream.writeInt(this.plantType);
            stream.writeInt(this.price);
            stream.writeInt(this.cooldown);
        } catch (IOException e) {
            System.out.println("save reward error");
            System.out.println(e);
        }

    }

    public void loadAnimation() {
        // plantType 0 to 3 each choose an animation. Any other value leaves animation null, and
        // draw then paints nothing.
        switch(this.plantType) {
            case 0:
                this.animation = ActionSet.load("/plant/huapen.act",new Image[]{Tools.loadPImage("/plant/huapen.p")});
                break;
            case 1:
                this.animation = ActionSet.load("/plant/liushengji.act",new Image[]{Tools.loadPImage("/plant/liushengji.p")});
                break;
            case 2:
                this.animation = ActionSet.load("/plant/shuihu.act",new Image[]{Tools.loadPImage("/plant/shuihu.p")});
                break;
            case 3:
                this.animation = ActionSet.load("/plant/jiangbei.act",new Image[]{Tools.loadPImage("/plant/jiangbei.p")});
        }

    }

    public void draw(Graphics g, int x, int y){
        if(this.animation != null){
            this.animation.drawPoseFrame(g, MainCanvas.tickCount, 0, x, y);
        }
    }

    /**
     * loadAnimation must have set animation before this is called.
     */
    public void dispose() {
        this.animation.release();
        this.animation = null;
    }
}
