package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Abstract drawable exposing a depth value and an alive flag; callers decide ordering and removal.
 */
public abstract class Drawable {

    public abstract int getDepth();

    public abstract boolean isAlive();

    public abstract void draw(Graphics g);
}
