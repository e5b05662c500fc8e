/*
 * Base for plant items: holds a type byte, a selected flag that NPCs use to claim a plant, and a
 * growth value starting at 4. Subclasses supply count, icon and kind.
 */
package unnamed;

public abstract class Plant {
    private byte type;

    protected int growth;
    private boolean selected;

    public Plant(byte type) {
        this.type = type; 
        growth = 4;
    }

    public byte getType() { return type; }

    public abstract int getCount();

    public abstract int getIconIndex(); 

    public void setCount(int count) {}

    public abstract int getKind();

    public int getQuality() { return 0; }

    public int getSaleValue() { return 0; }

    public int getWorth() { return 0; }

    public void setPrice(int price) {}

    public boolean isSelected() { return selected; }

    public void setSelected(boolean v) { this.selected = v; }

    public int getGrowth() { return growth; }

    public void addGrowth(int amount) {
        // Each unit adds 2, capped at 100; growth 96 plus amount 3 gives 102, stored as 100.
        growth += amount * 2;
        if (growth > 100) growth = 100;
    }

    public void resetGrowth() { growth = 4; }
}
