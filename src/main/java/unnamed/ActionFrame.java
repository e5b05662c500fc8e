/*
 * Holds one drawable frame as parallel per-part arrays sized by partCount, so entry i of each
 * array describes part i; ActionSet.read fills every entry.
 */
package unnamed;

public class ActionFrame
{
    public short      partCount;	//帧动画数
    public byte[]     imageIndexes;	//帧动画索引
    public short[]    imagePartIndexes;
    public byte[]	  flags;
    						//帧动画x坐标
    						//帧动画y坐标
    public short[]    offsetXs;
    public short[]    offsetYs;
    
    /**
     * Both stay null unless the action file flags them as present.
     */
    public Rect[]     collisionBoxes;
    public Rect[]     attackBoxes;
    public boolean    hasExtra;
    public Rect bounds;

    public ActionFrame(short partCount)
    {
        this.partCount = partCount;
        this.imageIndexes = new byte[partCount];
        this.imagePartIndexes = new short[partCount];
        this.flags = new byte[partCount];
        this.offsetXs = new short[partCount];
        this.offsetYs = new short[partCount];
        this.bounds = new Rect();
        this.hasExtra = false;
    }
}
