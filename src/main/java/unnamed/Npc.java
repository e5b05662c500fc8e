/*
 * A passer-by walking through the garden scene. startWalk places it just off the left or right
 * edge at a random row and speed, and update moves it along x first and then along y toward its
 * target, one speed step per call. findTarget may send it to a plant slot and claim that plant. On
 * arrival state becomes 2 and draw shows an emote above it; with no target it walks off and goes
 * inactive. Random speech emotes play while it has no target.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Npc {

    /**
     * Counts the six intro frames of an emote; after them a looping pose is drawn.
     */
    private byte frameIndex;
    private int state   = 1;  // 1=walking  2=reached target
    private int direction;     // 0=up 1=down 2=left 3=right
    /**
     * Pose index into sprite: 0 once it has arrived, otherwise 2 + direction.
     */
    private int animSequence;
    private int x;
    private int y;
    private int speed;
    private int animTick;
    /**
     * Base value added into every findTarget roll; reset puts it back to 4.
     */
    private int baseChance = 4;
    private int targetX;
    private int targetY;

    private boolean active;
    private boolean hasTarget;
    private int targetIndex = -1;  // which plant slot this npc is walking towards
    private int speechType;
    private boolean speaking; //说话表情是否正在播放
    ActionSet sprite;

    private void reset() {
        active = false;
        hasTarget     = false;
        targetIndex   = -1;
        baseChance     = 4;
    }

    public Npc(int npcId) {
        initType(npcId);
    }

    /**
     * Ids 0–3 pick a sprite set. The position setup matches startWalk but with a 50-pixel y range,
     * and active stays false until startWalk is called.
     */
    private void initType(int npcId) {
        switch (npcId) {
        case 0:
            if (sprite == null) {
                sprite = ActionSet.load("/npc/npc_01.act",new Image[] {Tools.getCachedImage("/npc/npc_01.p")});
            }
            break;
        case 1:
            if (sprite == null) {
                sprite = ActionSet.load("/npc/npc_02.act",new Image[] {Tools.getCachedImage("/npc/npc_02.p")});
            }
            break;
        case 2:
            if (sprite == null) {
                sprite = ActionSet.load("/npc/npc_03.act",new Image[] {Tools.getCachedImage("/npc/npc_03.p")});
            }
            break;
        case 3:
            if (sprite == null) {
                sprite = ActionSet.load("/npc/npc_04.act",new Image[] {Tools.getCachedImage("/npc/npc_04.p")});
            }
            break;
        }
        reset();
        targetIndex   = -1;
        // A coin flip picks the side: start at -16 and head for 256, or the reverse.
        if(Tools.randomInt(2, true)==0)
        {
          x = -16; targetX = 256;
        }
        else{
          x = 256; targetX = -16;
        }

        y = 205 +Tools.randomInt(50, true);
        targetY = y;
    }

    public void update() {
        if (!active) return;
        switch (state) {
        case 1:
            moveStep();
            break;
        }
        advanceAnimation();
    }

    public void draw(Graphics g) {
        if (!active) return;
        // Emotes are drawn 49 pixels above the NPC's y.
        int sy = y - 49;
        switch (state) {
        case 0:
        case 1:
            break;
        case 2:
            // The arrival emote replaces any speech emote.
            speaking = false;
            if (frameIndex < 6) {
                UiImages.emoteAction.drawPose(g, 8, frameIndex, x, sy);
                ++frameIndex;
            } else {
                UiImages.emoteAction.drawPoseFrame(g, MainCanvas.tickCount, 9, x, sy);
            }
            break;
        }
        if (speaking) {
            switch (speechType) {
            case 0:
                if (frameIndex < 6) {
                    UiImages.emoteAction.drawPose(g, 10, frameIndex, x, sy);
                    ++frameIndex;
                } else {
                    UiImages.emoteAction.drawPoseFrame(g, MainCanvas.tickCount, 11, x, sy);
                    // Speech ends only when this roll succeeds, and frameIndex is reset for the
                    // next intro.
                    if (Tools.chance(0)) {
                        speaking = false;
                        frameIndex = 0;
                    }
                }
                break;
            case 1:
                if (frameIndex < 6) {
                    UiImages.emoteAction.drawPose(g, 12, frameIndex, x, sy);
                    ++frameIndex;
                } else {
                    UiImages.emoteAction.drawPoseFrame(g, MainCanvas.tickCount, 13, x, sy);
                    if (Tools.chance(0)) {
                        speaking = false;
                        frameIndex = 0;
                    }
                }
                break;
            case 2:
                if (frameIndex < 6) {
                    UiImages.emoteAction.drawPose(g, 14, frameIndex, x, sy);
                    ++frameIndex;
                } else {
                    UiImages.emoteAction.drawPoseFrame(g, MainCanvas.tickCount, 15, x, sy);
                    if (Tools.chance(0)) {
                        speaking = false;
                        frameIndex = 0;
                    }
                }
                break;
            }
        }
      // The body animation uses half the canvas tick, so it advances at half the frame rate.
      sprite.drawPoseFrame(g, MainCanvas.tickCount>>1, animSequence,x,y);   
    }

  public int getY(){return y;}

    /**
     * Checks slots 0–3 in order. Each unselected plant gets one roll at baseChance + growth +
     * chanceBonus[i] + extraChance[i]. The first success marks the plant selected so other NPCs
     * skip it. Both arrays need at least 4 entries. Slot 2, for example, targets x = 30 + 60·2 =
     * 150, y = 205.
     */
    public void findTarget(Plant[] plants, int[] chanceBonus, int[] extraChance) {
        for (int i = 0; i < 4; ++i) {
            if (plants[i] != null && !plants[i].isSelected()) {
                int chance = baseChance + plants[i].getGrowth() + chanceBonus[i] + extraChance[i];
                if (Tools.chance(chance)) {
                    plants[i].setSelected(true);
                    targetX = 30 + 60 * i;
                    targetY = 205;
                    hasTarget     = true;
                    targetIndex   = i;
                    return;
                }
            }
        }
    }

    /**
     * Clears targeting, picks a side and row, and faces the far edge: direction 3 when starting at
     * -16, else 2. speed is 1 plus randomInt(3, true).
     */
    public void startWalk() {
        reset();
        if(Tools.randomInt(2, true)==0)
        {
          x = -16; targetX = 256;
        }
        else{
          x = 256; targetX = -16;
        }
        y = 205 +Tools.randomInt(60, true);
        targetY = y;

        active = true;
        state         = 1;
        if (x == -16) {
            direction = 3;
        } else {
            direction = 2;
        }
        speed = 1 + Tools.randomInt(3, true);
        animSequence = 2 + direction;
    }

    /**
     * The horizontal gap is closed first, then the vertical one; a gap no larger than speed counts
     * as reached. Example: x = 140, targetX = 150, speed 3 keeps moving right; at x = 149 the gap
     * of 1 is ≤ 3, so it turns to y.
     */
    private void moveStep() {
        if (Math.abs(x - targetX) > speed) {
            if (x < targetX) {
                direction = 3;
                animSequence =  2 + direction;
            } else if (x > targetX) {
                direction = 2;
                animSequence =  2 + direction;
            }
        } else if (Math.abs(y - targetY) > speed) {
            if (y < targetY) {
                direction = 1;
                animSequence =  2 + direction;
            } else if (y > targetY) {
                direction = 0;
                animSequence =  2 + direction;
            }
        } else if (hasTarget) {
            hasTarget     = false;
            state   = 2;
            animSequence =  0;
        } else {
            active = false;
            targetIndex = -1;
        }
        // The move still applies on the call that arrives or deactivates, using the last
        // direction, so the NPC ends one speed step past that point.
        switch (direction) {
        case 0:
            y -= speed;
            break;
        case 1:
            y += speed;
            break;
        case 2:
            x -= speed;
            break;
        case 3:
            x += speed;
            break;
        }
    }

    public void dispose(){
      sprite.release();
      sprite = null;
    }
    private void advanceAnimation() {
        ++animTick;
        // animTick wraps at the part count of the current sequence.
        if (animTick > sprite.getPartCount(animSequence)-1) {
            animTick = 0;
        }
        // Speech only starts while the NPC has no target and is not already speaking; speechType
        // picks which of the three speech emotes draw shows.
        if (!hasTarget && !speaking && Tools.chance(1)) {
            speaking = true;
            speechType = Tools.randomInt(3, true);
        }
    }

    public boolean isActive() { return active; }
    public int getTargetIndex() { return targetIndex; }
    public boolean hasArrived() { return state == 2; }

    /**
     * Sends the NPC back toward a random edge without moving it. direction comes from whether x
     * still equals -16, and the next moveStep turns it toward targetX in any case.
     */
    public void resetState() {
        targetIndex   = -1;
        hasTarget     = false;
        state         = 1;
        if (Tools.randomInt(2, true) == 0) {
            targetX = 256;
        } else {
            targetX = -16;
        }
        if (x == -16) {
            direction = 3;
        } else {
            direction = 2;
        }
    }
}
