package unnamed;

public abstract class Plant {
    private byte type;

    protected int growth;
    private boolean selected;

    public Plant(byte type) {
        this.type = type; 
        // Starts at 4, the same value resetGrowth restores.
        growth = 4;
    }

    public byte getType() { return type; }

    public abstract int getHarvest();

    public abstract int getBaseValue(); 

    public void onFertilize(int level) {}

    public abstract int getMaxLevel();

    public int getBonus() { return 0; }

    public int getCycleLength() { return 0; }

    public int getSpeed() { return 0; }

    public void onHit(int damage) {}

    public boolean isSelected() { return selected; }

    public void setSelected(boolean v) { this.selected = v; }

    public int getGrowth() { return growth; }

    public void addGrowth(int amount) {
        // Each point counts double, capped at 100; growth 96 with addGrowth(3) gives 102, stored
        // as 100.
        growth += amount * 2;
        if (growth > 100) growth = 100;
    }

    public void resetGrowth() { growth = 4; }
}
