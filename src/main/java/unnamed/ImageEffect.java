/*
 * Moving image effect: each update shifts it by dx and dy until its age exceeds duration, then
 * marks it dead and calls takeDamage on the given Jiangshi with callbackId. draw shows one of four
 * images at the current position while it is alive.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ImageEffect {

    private int x, y;
    private int dx, dy;
    private int callbackId;
    private boolean alive = true;
    private int duration;
    private int age;
    private byte imageType;

    public ImageEffect(int x, int y, int dx, int dy, int callbackId, int duration, byte imageType) {
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
        this.callbackId = callbackId;
        this.duration = duration;
        this.imageType = imageType;
    }

    /**
     * imageType picks one of four images, drawn centred; other values draw nothing.
     */
    public void draw(Graphics g) {
        if (!alive) return;
        switch (imageType) {
        case 0:
            g.drawImage(UiImages.cartridgeImage0, x, y, Graphics.VCENTER | Graphics.HCENTER);
            break;
        case 1:
            g.drawImage(UiImages.cartridgeImage1, x, y, Graphics.VCENTER | Graphics.HCENTER);
            break;
        case 2:
            g.drawImage(UiImages.cartridgeImage2, x, y, Graphics.VCENTER | Graphics.HCENTER);
            break;
        case 3:
            g.drawImage(UiImages.cartridgeImage3, x, y, Graphics.VCENTER | Graphics.HCENTER);
            break;
        }
    }

    public void update(Jiangshi jiangshi) {
        if (!alive) return;
        // Age goes up before the check, so with duration 3 the effect moves on three updates and
        // the fourth ends it without moving it again.
        if (++age > duration) {
            alive = false;
            jiangshi.takeDamage(callbackId);
            return;
        }
        x += dx;
        y += dy;
    }

    public boolean isAlive() { return alive; }
}
