/*
 * Places a tower of one of four types at a world point, gives it range, damage and price by type,
 * and on each attackEnemies call fires at the first eligible enemy within range. fire counts calls
 * and, on every fireInterval-th call, adds an ImageEffect with a per-step path to the target's
 * effects. Type 2 also slows its target and lifts that slow through stopEnemy. upgrade,
 * getUpgradeCost and getSellValue scale with level and the basePrice taken from priceOf.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Tower extends Drawable
{
    /**
     * Indexed by towerType: the tower's starting radius, set in initStats.
     */
    public static final short[] RADII = new short[]{50, 100, 60, 60};
    private int towerType;
    private int basePrice;
    private int level;
    private int damage;
    private int fireInterval;
    /**
     * Counts fire calls toward fireInterval. It keeps its value across frames in which no target
     * is found.
     */
    private int fireCounter;
    private int radius;
    private int x;
    private int y;
    private int frameSize;
    private int frameHeight;
    private boolean active = true;
    /**
     * Height above y of the firing point. Range, distance and projectile start are all measured
     * from (x, y - heightOffset).
     */
    private int heightOffset = 0;
    ActionSet animation;
    static Image towerImage1;
    static Image towerImage2;
    static Image towerImage3;
    static Image towerImage4;

    public Tower(int towerType, int worldX, int worldY)
    {
        this.towerType = towerType;
        x = worldX;
        y = worldY;
        initStats();
    }

    private void initStats()
    {
        // The images must load first, because the ActionSet.load calls below pass these static
        // images.
        loadImages();
        frameSize = 8;
        frameHeight = 68;
        radius = RADII[towerType];
        damage = 8;
        fireInterval = 5;
        // Called with the tower type, so basePrice runs from 20 for type 0 to 80 for type 3.
        basePrice = priceOf(towerType);
        heightOffset = 30;

        switch (towerType)
        {
            case 0:
                animation = ActionSet.load("/tower/m5_ta1.act", new Image[]{towerImage1});
                break;

            case 1:
                animation = ActionSet.load("/tower/m5_ta2.act", new Image[]{towerImage2});
                break;

            case 2:
                animation = ActionSet.load("/tower/m5_ta3.act", new Image[]{towerImage3});
                break;

            case 3:
                animation = ActionSet.load("/tower/m5_ta4.act", new Image[]{towerImage4});
        }
    }

    private void loadImages()
    {
        // The images are static and shared by all towers. Checking the first one means all four
        // load only once.
        if (towerImage1 == null)
        {
            towerImage1 = Tools.loadPImage("/tower/m5_ta1.p");
            towerImage2 = Tools.loadPImage("/tower/m5_ta2.p");
            towerImage3 = Tools.loadPImage("/tower/m5_ta3.p");
            towerImage4 = Tools.loadPImage("/tower/m5_ta4.p");
        }
    }

    public void upgrade()
    {
        // Each level adds 6 damage and 10 radius. A type 0 tower at level 3 therefore has damage
        // 26 and radius 80.
        level++;
        damage += 6;
        radius += 10;
    }

    /**
     * Below level 3, returns 1 when gold reaches getUpgradeCost() and 3 otherwise. From level 3
     * on, it always returns 2.
     */
    public int checkUpgrade(int gold)
    {
        if (level < 3)
        {
            if (gold >= getUpgradeCost())
                return 1;
            else
                return 3;
        }
        else
        {
            return 2;
        }
    }

    public int getUpgradeCost()
    {
        // Multiplies before shifting, so basePrice 40 at level 1 gives 40 * 3 / 2 = 60.
        return basePrice * (level + 2) >> 1;
    }

    public int getSellValue()
    {
        // For basePrice 40 at level 2, 80 >> 2 is 20, plus 1 gives 21. At level 0 the value is 1.
        return (basePrice * level >> 2) + 1;
    }

    public void drawRange(Graphics graphics)
    {
        Tools.resetClip(graphics);
        graphics.setColor(0xfff000);
        // drawArc takes a bounding box, so this draws a circle of diameter 2 * radius centred on
        // the firing point.
        graphics.drawArc(x - radius, y - heightOffset - radius, radius << 1, radius << 1, 0, 360);
    }

    // Fires at the first enemy in range that this tower type may hit
    public void attackEnemies(Jiangshi[] enemies)
    {
        if (!active)
            return;

        int count = enemies.length;

        for (int i = 0; i < count; i++)
        {
            // Only enemies whose isAlive() returns true are considered.
            if (!enemies[i].isAlive())
                continue;

            // Distance runs from the enemy's pixel x and depth to the firing point.
            int distance = Tools.distance(enemies[i].getPixelX(), enemies[i].getDepth(), x, y - heightOffset);

            if (distance <= radius)
            {
                int enemyType = enemies[i].getKind();

                // Tower 1 skips enemy kinds 3 and 4, and tower 3 skips kinds 0, 2 and 5. A skipped
                // enemy in range goes straight to the next one without reaching stopEnemy.
                switch (towerType)
                {
                    case 1:
                        if (enemyType == 3 || enemyType == 4)
                            continue;
                        break;

                    case 3:
                        if (enemyType == 0 || enemyType == 5 || enemyType == 2)
                            continue;
                        break;
                }

                fire(enemies[i], distance);
                // Only one enemy is fired at per call. Enemies after it are not checked, so
                // stopEnemy runs only for out-of-range enemies before it.
                break;
            }

            // Enemies out of range reach here, so tower 2 clears the slow it set on them.
            stopEnemy(enemies[i]);
        }
    }

    public void draw(Graphics graphics)
    {
        if (!active)
            return;

        Tools.resetClip(graphics);
        drawBody(graphics);
    }

    private void drawBody(Graphics graphics)
    {
        animation.drawPoseFrame(graphics, MainCanvas.tickCount, 0, x, y);
        int starY = y - 46;
        int initialX = x - 10;

        // Three stars sit 7 pixels apart, 46 pixels above y. Each level reached uses source x 0,
        // and the rest use source x 7, so level 2 shows two of the first and one of the second.
        for (int i = 0; i < 3; i++)
        {
            if (level > i)
                Tools.drawImageRegion(graphics, UiImages.starIcon, initialX + 7 * i, starY, 0, 0, 7, 7);
            else
                Tools.drawImageRegion(graphics, UiImages.starIcon, initialX + 7 * i, starY, 7, 0, 7, 7);
        }
    }

    // Shoots once every fireInterval calls, leading the target along its direction
    private void fire(Jiangshi target, int distance)
    {
        int startY = y - heightOffset;
        int targetX = target.getPixelX();
        int targetY = target.getDepth() - heightOffset;
        fireCounter++;

        // With fireInterval 5, a shot goes out on every fifth call that finds a target.
        if (fireCounter < fireInterval)
            return;

        fireCounter = 0;
        int flameDuration = 0;
        int tickInterval = 0;
        int ventDuration = 0;
        int steps = 0;
        int dx = 0;
        int dy = 0;

        // A target closer than half the radius is reached in 2 steps, otherwise in 3. dx and dy
        // are per step. From (100, 170) to (130, 170) over 3 steps gives dx 10 and dy 0.
        if (distance < radius >> 1)
        {
            steps = 2;
            dx = (targetX - x) / steps;
            dy = (targetY - startY) / steps;
        }
        else
        {
            steps = 3;
            dx = (targetX - x) / steps;
            dy = (targetY - startY) / steps;
        }

        int distOffset = 0;
        int stepOffset = 0;

        // Directions 0 and 1 shift dy, and directions 2 and 3 shift dx. With fireInterval 5, -5 >>
        // 1 is -3 and 5 >> 1 is 2, so the shift is 3 pixels one way and 2 the other.
        switch (target.getDirection())
        {
            case 0:
                stepOffset = -fireInterval >> 1;
                break;

            case 1:
                stepOffset = fireInterval >> 1;
                break;

            case 2:
                distOffset = -fireInterval >> 1;
                break;

            case 3:
                distOffset = fireInterval >> 1;
        }

        dx += distOffset;
        dy += stepOffset;

        // Every type launches the same path and damage. Only the last byte passed to ImageEffect
        // differs, and the effect is stored in the target's effects list.
        switch (towerType)
        {
            case 0:
                target.effects.addElement(new ImageEffect(x, startY, dx, dy, damage, steps, (byte) 3));
                break;

            case 1:
                target.effects.addElement(new ImageEffect(x, startY, dx, dy, damage, steps,
                                          (byte) 2));
                break;

            case 2:
                // Tower 2 slows what it hits. Its stopEnemy lifts that slow once the target is out
                // of its range.
                target.setSlowed(true);
                target.slowedBy = this;
                target.effects.addElement(new ImageEffect(x, startY, dx, dy, damage, steps,
                                          (byte) 0));
                break;

            case 3:
                target.effects.addElement(new ImageEffect(x, startY, dx, dy, damage, steps, (byte) 1));
        }
    }

    private void stopEnemy(Jiangshi enemy)
    {
        switch (towerType)
        {
            case 2:
                // Lifts a slow only when this tower is the one recorded in slowedBy, so another
                // type 2 tower's slow stays in place.
                if (enemy.slowedBy == this)
                    enemy.setSlowed(false);
        }
    }

    public boolean isAlive()
    {
        return active;
    }

    public int getDepth()
    {
        // Returns the base y given at construction, not the firing point y - heightOffset.
        return y;
    }

    public int getX()
    {
        return x;
    }

    /**
     * The build price of a tower type; initStats also takes it as the base of the upgrade cost and
     * the sell value. For example, 2 gives 60.
     */
    public static int priceOf(int towerType)
    {
        return 20 + towerType * 20;
    }
}
