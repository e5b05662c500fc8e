/*
 * Models one plant: a crop growing in a garden cell, or a finished stack of produce. The
 * five-argument constructor places it in a cell, and initialize rolls its stats and screen
 * position. update runs at most once per GameTime.timeOfDay value. Each run drains both health
 * values, applies chill and poison, lowers quality under one owning status, and advances stage
 * against STATS_TABLE until stage 3 marks the plant done. draw shows the growth animation, short
 * cure and stage effects, and a status emote. save and load round-trip the same field sequence,
 * and getWorth, getSaleValue and drawQualityStars turn quality and count into prices and stars.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Plant2 extends Plant {
    /**
     * Kinds below 30 choose a STATS_TABLE row, a lane and a BASE_PRICES entry; larger kinds use
     * the m5_huaihua animation and a worth of 10.
     */
    private	int			kind;			//种类
    /**
     * Ranges over 0..3: initialize sets 3 and updateDamage lowers it.
     */
    private int 		quality;			//品质
    //calc time used
    private int			ticks;			//经过周期数
    /**
     * Each condition has its own counter, and it advances only while status names that condition;
     * cures never reset these counters.
     */
    private int			primaryTicks;
    private int			secondaryTicks;
    private int			chillTicks;
    private int			poisonTicks;
    /**
     * The GameTime.timeOfDay value already processed, so repeated update calls in the same time
     * unit do nothing; it starts at 0.
     */
    private int 		lastTick;
    //animation
    ActionSet			animation;
    /**
     * Index into the current animation set, advanced once per drawAnimation call and wrapped to
     * the set's part count.
     */
    private int			frame;
    /**
     * 0 is the seed, 1 and 2 are growing, and 3 is finished.
     */
    private int			stage;
    private	int			lane;
    /**
     * Counts down once per draw; the cures set it to 16 and choose the pose through effectType.
     */
    private int			effectTimer;
    private int			effectType;
    /**
     * Set to 16 on every stage change, so effect pose 0 shows for 16 draws.
     */
    private int			attackTimer;
    private int row;
    private int column;
    private int screenX;
    private int screenY;
    private int			health;			//植物生命值
    private int			secondHealth;	//植物辅助生命值
    private int			damage;			//植物生命减少
    private int			damage2;		//植物辅助生命减少
    private boolean		isChilled;		//植物是否被冻
    private boolean		isPoisoned;		//植物是否中毒
    private boolean		isDone;			//是否完结
    /**
     * A cure resets this to 0 even while another condition persists; the next updateDamage then
     * reassigns it in priority order.
     */
    private int			status;			//状态：0-正常，1-健康降级，2-辅助健康降级，3-冻，4-中毒
    /**
     * Counts the six intro frames of a status emote; the setters below zero it so the intro
     * replays.
     */
    private byte		effectFrame;	//效果帧
    private int 		price;
    private int			cost;			//价格
    private int			count;			//数量
    private int			garden;
    String label;
    /**
     * initialize runs only for kinds below 30, where it also overwrites count with 1; other kinds
     * keep zero stats and position.
     */
    public Plant2(int kind, int garden, int row, int col, int count)
    {
        super((byte) 0);
        this.kind = kind;
        this.garden = garden;
        this.row = row;
        this.column = col;
        this.count = count;
        initialize();
    }
    /**
     * Builds a finished plant without initialize, so it has no screen position or stats.
     */
    public Plant2(int kind, int count, int quality)
    {
        super((byte) 0);
        this.kind = kind;
        this.count = count;
        this.quality = quality;
        isDone = true;

        // Kinds 30 and up leave lane at 0.
        if (kind < 30)
        {
            this.lane = kind / 10;
        }
    }
    /**
     * drawAnimation uses animation directly once stage passes 0, so resetAnimation or
     * loadAnimation must run before that plant is drawn again.
     */
    public void releaseAnimation(){
        if(animation != null){
            animation.release();
            animation = null;
        }
    }

    private void initialize()
    {
        if(kind < 30)
        {
            // Types 0-29 map to lanes 0-2, ten per lane. kind % 10 indexes BASE_PRICES.
            this.lane = kind / 10;
            quality = 3;
            count = 1;
            ticks = 0;  //周期次数
            stage = 0;  //生长阶段

            cost = STATS_TABLE[kind][2];  //价格
            // The rolls add to column 3 for damage and to column 4 for damage2; these are the
            // amounts lost per processed tick.
            damage = STATS_TABLE[kind][3] + Tools.randomInt(10, true);  //生命减少量
            damage2 = STATS_TABLE[kind][4] + Tools.randomInt(10, true); //辅助生命减少量
            // If every roll adds 0, health 400 falls by 30 per tick: it is 10 after 13 ticks and
            // clamps to 0 on the 14th.
            health = 400+Tools.randomInt(400, true);  //生命值
            secondHealth = 400+Tools.randomInt(400, true); //辅助生命值
            isChilled = false;//是否被冻 -- 与否
            isPoisoned = false; //是否中毒

            // Column 2 and row 1 give (200, 212).
            screenX = 40 + 80 * column;
            screenY = 158 + 54 * row;
        }
    }

    /**
     * Frames and timers advance once per draw, so animation and effect lengths count draw calls,
     * not game ticks.
     */
    public void draw(Graphics g)
    {
        drawAnimation(g);
        drawEffects(g);
    }
    private void drawAnimation(Graphics g)
    {
        // Stages 2 and 3 use the second pose set.
        int set = stage > 1 ? 1 : 0;//阶段大于1时使用第二组动画
        frame++;
        // A seed draws from the shared seedAction, so it needs no animation of its own until stage
        // 1 loads one.
        if(stage == 0)
        {
            if(frame > UiImages.seedAction.getPartCount(set) - 1) frame = 0;
            UiImages.seedAction.drawPose(g, set, frame,
                    screenX, screenY);
        }
        else
        {
            if(frame > animation.getPartCount(set) - 1) frame = 0;
            animation.drawPose(g, set, frame,
                    screenX, screenY);
        }
    }
    private void drawEffects(Graphics g)
    {
        Tools.resetClip(g);
        int offsetX = screenX;

        int effOffY = 20;
        //effect
        if(effectTimer > 0)
        {
            effectTimer--;
            // The frame comes from the global MainCanvas.tickCount, so every plant showing this
            // effect animates in step.
            UiImages.effectAction.drawPoseFrame(g, MainCanvas.tickCount, effectType, offsetX, screenY - effOffY);
        }
        //atk
        if(attackTimer > 0 || isDone)
        {
            if(!isDone) attackTimer--;
            UiImages.effectAction.drawPoseFrame(g, MainCanvas.tickCount, 0, offsetX, screenY - effOffY);
        }
        //status emote
        if(!isDone)
        {
            int h = 30;
            int emoteY = screenY - h;
            // Cases 1 to 4 play pose rows 0 to 3 once through frames 0..5, then loop poses 4 to 7
            // by tickCount; status 0 draws no emote.
            switch(status)
            {
                case 1:		//HP
                    if(effectFrame < 6){
                        UiImages.emoteAction.drawPose(g, 0, effectFrame, screenX, emoteY);effectFrame++;}
                    else{
                        UiImages.emoteAction.drawPoseFrame(g, MainCanvas.tickCount, 4, screenX, emoteY);}
                    break;
                case 2:		//SHP
                    if(effectFrame < 6){
                        UiImages.emoteAction.drawPose(g, 1, effectFrame, screenX, emoteY);effectFrame++;}
                    else{
                        UiImages.emoteAction.drawPoseFrame(g, MainCanvas.tickCount, 5, screenX, emoteY);}
                    break;
                case 3:		//chill
                    if(effectFrame < 6){
                        UiImages.emoteAction.drawPose(g, 2, effectFrame, screenX, emoteY);effectFrame++;}
                    else{
                        UiImages.emoteAction.drawPoseFrame(g, MainCanvas.tickCount, 6, screenX, emoteY);
                    }
                    break;
                case 4:		//poison
                    if(effectFrame < 6){
                        UiImages.emoteAction.drawPose(g, 3, effectFrame, screenX, emoteY);effectFrame++;}
                    else{
                        UiImages.emoteAction.drawPoseFrame(g, MainCanvas.tickCount, 7, screenX, emoteY);}
                    break;
            }
        }
    }
    /**
     * This neither touches lastTick nor checks stage, so stage catches up through later update
     * calls, one stage per call.
     */
    public void setTicks(int ticks)
    {
        this.ticks = ticks;
    }
    public void update(GameScene g)
    {
        if(isDone) return;
        if(lastTick == GameTime.timeOfDay) return;

        // Ticks build up and are never reset, so each STATS_TABLE threshold is a total count, not
        // a gap.
        ticks++;  //周期次数
        updateDamage(g);
        lastTick = GameTime.timeOfDay;

        // For kind 0 the plant reaches stage 1 at 10 ticks, stage 2 at 25 and stage 3 at 60; the
        // stage-2 check reads column 2, the column cost also uses.
        if(ticks < STATS_TABLE[kind][stage]) return;  //时间到没
        stage++;                                   //下一阶段
        String path;
        // The animation loads only when the current scene id equals this plant's lane; otherwise
        // animation stays as it was until resetAnimation or loadAnimation.
        if(stage == 1 && g.getSceneId() == lane)//动画
        {
            // Builds "/plant/m<lane+1>_<kind+1 padded to two digits>". kind 12 gives
            // "/plant/m2_13", and kind 3 gives "/plant/m1_04".
            int i = kind + 1;
            String t = null;
            if(i < 10) t = "0" + i;
            else t = "" + i;
            path = "/plant/m" + (lane + 1) + "_" + t;
            animation = null;
            animation = ActionSet.load(path + ".act", new Image[]{Tools.getCachedImage(path + ".p")});
            frame = 0;
        }
        // Once isDone is set, update returns at once and the cure and restore methods do nothing.
        if(stage == 3) isDone = true;
        attackTimer = 16;
    }
    /**
     * Uses the same lane and kind path as update for any kind. At stage 0 only frame resets,
     * because seeds draw from the shared seedAction.
     */
    public void resetAnimation()
    {
        if(stage != 0)
        {
            int i = kind + 1;
            String t = null;
            if(i < 10) t = "0" + i;
            else t = "" + i;
            String path = "/plant/m" + (lane + 1) + "_" + t;
            animation = null;
            animation = ActionSet.load(path + ".act", new Image[]{Tools.getCachedImage(path + ".p")});
        }
        frame = 0;
    }
    //随机得到改变状态  冻 毒
    private void updateStatusFlags(GameScene g)
    {
        // State 12 blocks new chill and poison flags, as it blocks health loss in updateDamage.
        if(g.getState() != 12)
        {
            if(!isChilled && Tools.chance(0))   //周期几率
            {
                isChilled = true;
            }
            if(!isPoisoned && Tools.chance(0))
            {
                isPoisoned = true;
            }
        }
    }
    /**
     * Zeroing effectFrame makes the current emote replay its intro.
     */
    public void setHealth(int h)
    {
        health = h;
        effectFrame = 0;
    }
    public void setSecondHealth(int h)
    {
        secondHealth = h;
        effectFrame = 0;
    }
    /**
     * Only the flag is set here; status takes it on the next updateDamage, and only if status is 0
     * then.
     */
    public void chill()
    {
        isChilled = true;    //植物冻了
        effectFrame = 0;
    }
    public void poison()
    {
        isPoisoned = true;  //植物中毒了
        effectFrame = 0;
    }
    /**
     * status only changes from 0, so the first condition found owns it: health, then second
     * health, then chill, then poison. Only that condition's counter advances. Every 16 ticks
     * under it, quality drops by one, clamped at 0, so a quality of 3 reaches 0 after 48 ticks.
     */
    private void updateDamage(GameScene g)
    {
        // Flags are set first, so a chill or poison rolled now can claim status in this same call.
        updateStatusFlags(g);  //随机得到改变状态  冻 毒
        // Under state 12 health stays put, but a plant already at zero keeps counting toward
        // quality loss.
        if(g.getState() != 12)//状态为12时不减少生命值
            health -= damage;
        if(health <= 0) //	若处于零状态
        {
            health = 0;     //调整为0
            // A status claimed here advances its counter in the same call, so the first quality
            // loss comes 16 ticks after the claim.
            if(status == 0) status = 1;
            if(status == 1)
            {
                primaryTicks++;
                if(primaryTicks % 16 == 0)	//降级时间设定
                {
                    quality--;
                    if(quality < 0) quality = 0;
                }
            }
        }

        if(g.getState() != 12)//状态为12时不减少辅助生命值
            secondHealth -= damage2;
        if(secondHealth <= 0)
        {
            secondHealth= 0;
            if(status == 0) status = 2;
            if(status == 2)
            {
                secondaryTicks++;
                if(secondaryTicks % 16 == 0)//降级时间设定
                {
                    quality--;
                    if(quality < 0) quality = 0;
                }
            }
        }
        // Chill can take status only if neither health value has reached 0 and claimed it first.
        if(isChilled)
        {
            if(status == 0) status = 3;
            if(status == 3)
            {
                chillTicks++;
                if(chillTicks % 16 == 0)//降级时间设定
                {
                    quality--;
                    if(quality < 0)
                    {
                        quality = 0;
                    }
                }
            }
        }
        if(isPoisoned)
        {
            if(status == 0) status = 4;
            if(status == 4)
            {
                poisonTicks++;
                if(poisonTicks % 16 == 0)//降级时间设定
                {
                    quality--;
                    if(quality < 0)
                    {
                        quality = 0;
                    }
                }
            }
        }
    }
    /**
     * Acts only on a depleted plant. Health is set to 1000, above the 400..800 range initialize
     * rolls, and status clears whichever condition owned it.
     */
    public void restoreHealth()
    {
        if(isDone) return;
        if(health <= 0)
        {
            health = 1000;
            effectTimer = 16;
            effectType = 1;
            status = 0;
        }
    }
    public void restoreSecondHealth()
    {
        if(isDone) return;
        if(secondHealth <= 0)
        {
            secondHealth = 1000;
            effectTimer = 16;
            // Uses effect pose 3, the same one cureChill uses.
            effectType = 3;
            status = 0;
        }
    }
    public void cureChill()
    {
        if(isDone) return;
        if(isChilled)  //冻
        {
            isChilled = false;   //解冻
            effectTimer = 16;
            effectType = 3;
            status = 0;
        }
    }
    public void curePoison()
    {
        if(isDone) return;
        if(isPoisoned)
        {
            isPoisoned = false;
            effectTimer = 16;
            effectType = 2;
            status = 0;
        }
    }
    public boolean isDone()
    {
        return isDone;
    }
    public int getLane()
    {
        return lane;
    }


    public int getCount()
    {
        return count ;
    }
    public int getIconIndex()
    {
        return kind;
    }
    public void setPrice(int price)
    {
        this.price = price;
    }
    /**
     * price stays 0 until setPrice is called. With price 48 and count 5 this returns 240.
     */
    public int getSaleValue()         //price * count
    {
        return price * count;
    }
    public int getKind()
    {
        return kind;
    }
    public void setKind(int kind)
    {
        this.kind = kind;
    }
    /**
     * No upper limit is applied here.
     */
    public void addCount(int p)
    {
        count += p;
    }
    // Sets the stack count, as Supply's does; Bag tops a full stack up through it.
    public void setCount(int count)
    {
        this.count = count;
    }
    public int getStage()
    {
        return stage;
    }


    public int getQuality()
    {
        return quality;
    }
    /**
     * Division comes before multiplication. The table values are multiples of 10, so the result is
     * exact: 40 gives 36, 40, 44 and 48 for qualities 0 to 3. Types from 30 up, and qualities
     * outside 0..3, give 10.
     */
    public int getWorth()
    {
        if(kind < 30)
        {
            switch(quality)
            {
                case 0:
                    return BASE_PRICES[kind % 10] / 10 * 9;
                case 1:
                    return BASE_PRICES[kind % 10];
                case 2:
                    return BASE_PRICES[kind % 10] / 10 * 11;
                case 3:
                    return BASE_PRICES[kind % 10] / 10 * 12;
            }
        }
        return 10;
    }
    /**
     * One row per kind, in three identical blocks of ten. Columns 0 to 2 are the stage tick
     * totals, column 2 is also cost, and columns 3 and 4 are the base amounts for damage and
     * damage2.
     */
    public final static short[][] STATS_TABLE =
            {
                    {10, 25, 60, 30, 20},
                    {15, 30, 68, 30, 20},
                    {20, 35, 76, 30, 20},
                    {25, 40, 84, 30, 20},
                    {30, 45, 92, 30, 20},
                    {30, 50, 100, 30, 20},
                    {30, 55, 108, 30, 20},
                    {30, 60, 116, 30, 20},
                    {30, 65, 124, 30, 20},
                    {30, 70, 132, 30, 20},

                    {10, 25, 60, 30, 20},
                    {15, 30, 68, 30, 20},
                    {20, 35, 76, 30, 20},
                    {25, 40, 84, 30, 20},
                    {30, 45, 92, 30, 20},
                    {30, 50, 100, 30, 20},
                    {30, 55, 108, 30, 20},
                    {30, 60, 116, 30, 20},
                    {30, 65, 124, 30, 20},
                    {30, 70, 132, 30, 20},

                    {10, 25, 60, 30, 20},
                    {15, 30, 68, 30, 20},
                    {20, 35, 76, 30, 20},
                    {25, 40, 84, 30, 20},
                    {30, 45, 92, 30, 20},
                    {30, 50, 100, 30, 20},
                    {30, 55, 108, 30, 20},
                    {30, 60, 116, 30, 20},
                    {30, 65, 124, 30, 20},
                    {30, 70, 132, 30, 20},
            };

    /**
     * Indexed by kind % 10, so kinds 3, 13 and 23 share 70.
     */
    public final static short[] BASE_PRICES =
            {
                    40,50,60,70,80,90,100,110,130,160
            };
    /**
     * Fields must be read in exactly the order save writes them. cost, damage and damage2
     * are not stored, and the constructor rolls fresh damage values. If reading fails within the
     * first four ints this returns null. A later failure returns a plant whose unread fields keep
     * their initialize values.
     */
    public static Plant2 load(DataInputStream is)
    {
        Plant2 plant = null;
        try{
            int kind = is.readInt();
            int garden = is.readInt();
            int row = is.readInt();
            int column = is.readInt();
            // Count 1 is overwritten by the last read. The constructor runs initialize, which
            // rebuilds the screen position from the saved row and column.
            plant = new Plant2(kind,garden,row,column,1);
            plant.price = is.readInt();
            // growth is declared in Plant; it is only carried through here.
            plant.growth = is.readInt();
            plant.status = is.readInt();
            plant.ticks = is.readInt();
            plant.quality = is.readInt();
            plant.secondHealth = is.readInt();
            plant.health = is.readInt();
            plant.secondaryTicks = is.readInt();
            plant.primaryTicks = is.readInt();
            plant.chillTicks = is.readInt();
            plant.poisonTicks = is.readInt();
            plant.isPoisoned = is.readBoolean();
            plant.isChilled = is.readBoolean();
            plant.isDone = is.readBoolean();
            // The stage comes back but no animation is loaded, so call loadAnimation or
            // resetAnimation before drawing a plant past stage 0.
            plant.stage = is.readInt();
            // Restoring lastTick stops a tick from being counted twice if the game resumes in the
            // same time unit.
            plant.lastTick = is.readInt();
            plant.count = is.readInt();
        }
        catch (IOException e) {
            System.out.println(e);
            System.out.println("read plant error");
        }
        return plant;
    }
    /**
     * Errors are printed and not rethrown, so the caller cannot tell that a partial record was
     * written.
     */
    public void save(DataOutputStream os)
    {
        try{
            os.writeInt(kind);
            os.writeInt(garden);
            os.writeInt(row);
            os.writeInt(column);
            os.writeInt(price);
            os.writeInt(growth);
            os.writeInt(status);
            os.writeInt(ticks);
            os.writeInt(quality);
            os.writeInt(secondHealth);
            os.writeInt(health);
            os.writeInt(secondaryTicks);
            os.writeInt(primaryTicks);
            os.writeInt(chillTicks);
            os.writeInt(poisonTicks);
            os.writeBoolean(isPoisoned);
            os.writeBoolean(isChilled);
            os.writeBoolean(isDone);
            os.writeInt(stage);
            os.writeInt(lastTick);
            os.writeInt(count);
        }
        catch (IOException e) {
            System.out.println("save plant error");
            System.out.println(e);
        }
    }
    /**
     * Draws three 7x7 cells from starIcon: the left 7 pixels are a filled star and the next 7 an
     * empty one. Quality 2 draws two filled stars and one empty; kinds 30 and up draw three empty
     * ones.
     */
    public void drawQualityStars(Graphics g, int x, int y)
    {
        for(int i = 0; i < 3; i++)
        {
            if(quality > i && kind < 30)
                Tools.drawImageRegion(g, UiImages.starIcon, x + i * 7, y, 0, 0, 7, 7);
            else
                Tools.drawImageRegion(g, UiImages.starIcon, x + i * 7, y, 7, 0, 7, 7);
        }
    }

    /**
     * Unlike update, this loads without checking the scene, and it gives kinds 30 and up their own
     * fixed asset.
     */
    public void loadAnimation()
    {
        String path;
        if(kind < 30)
        {
            int i = kind + 1;
            String t = null;
            if(i < 10) t = "0" + i;
            else t = "" + i;
            path = "/plant/m" + (lane + 1) + "_" + t;
            animation = null;
            animation = ActionSet.load(path + ".act", new Image[]{Tools.getCachedImage(path + ".p")});
        }
        else
        {
            animation = ActionSet.load("/plant/m5_huaihua.act", new Image[]{Tools.getCachedImage("/plant/m5_huaihua.p")});
        }
        frame = 0;
    }
}
