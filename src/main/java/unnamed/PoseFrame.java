/*
 * Holds one pose as partCount action indexes into ActionSet.actions plus per-entry offsets, all
 * sized by the constructor.
 */
package unnamed;

public class PoseFrame
{
    public short      partCount;	//帧动画数
    public short[]    partIndexes;	//帧动画索引
    public short[]    offsetXs;	//帧动画x坐标
    public short[]    offsetYs;	//帧动画y坐标

    public PoseFrame(short partCount)
    {
        this.partCount = partCount;
        this.partIndexes = new short[partCount];
        this.offsetXs = new short[partCount];
        this.offsetYs = new short[partCount];
    }
}
