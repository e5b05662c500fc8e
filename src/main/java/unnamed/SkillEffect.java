/*
 * A short hit animation that plays once. Each draw shows the current frame and advances it, and
 * after frame frameCount has been shown, the effect stops playing. The image and action set are
 * static and loaded by the first instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SkillEffect {
    private int frameCount;
    private int frame;
    private boolean playing;
    private static Image skillImage = null;
    private static ActionSet skillAnimation = null;

    public SkillEffect() {
        this.initialize();
    }

    private void initialize() {
        this.loadResources();
        this.frameCount = 3;
        this.frame = 0;
        this.playing = true;
    }

    public boolean isPlaying() {
        return this.playing;
    }

    public void draw(Graphics g, int x, int y) {
        if (this.playing) {
            skillAnimation.drawActionAt(g, this.frame, x, y);
            // Frames 0 through 3 are each drawn once, so an effect lasts four draw calls.
            if (this.frame < this.frameCount) {
                ++this.frame;
            } else {
                this.frame = 0;
                this.playing = false;
            }

        }
    }

    private void loadResources() {
        if (skillImage == null) {
            skillImage = Tools.loadPImage("/tower/skill_01.p");
            skillAnimation = ActionSet.load("/tower/skill_01.act",new Image[]{skillImage});
        }
    }
}
