/*
 * A stock item of plant subtype 1 with a kind and a count. Its name and label are looked up once,
 * in the constructor, from parallel two-entry tables and stored in public fields.
 */
package unnamed;

public class Supply extends Plant {
    public static final String[] nameTable = new String[]{"化肥", "农药"};
    public static final String[] labelTable = new String[]{"化肥", "农药"};
    private int count;
    public String name;
    public String label;
    private int kind;

    public Supply(int kind, int count) {
        super((byte)1);
        this.kind = kind;
        this.count = count;
        this.name = this.lookupName();
        this.label = this.lookupLabel();
    }

    public String lookupName() {
        // Kinds other than 0 and 1 give an empty name, and lookupLabel treats them the same way.
        switch(this.kind) {
            case 0:
                return nameTable[0];
            case 1:
                return nameTable[1];
            default:
                return "";
        }
    }

    public String lookupLabel() {
        switch(this.kind) {
            case 0:
                return labelTable[0];
            case 1:
                return labelTable[1];
            default:
                return "";
        }
    }

    /**
     * This adds to the count, while setCount replaces it.
     */
    public void addCount(int amount) {
        this.count += amount;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return this.count;
    }

    public final int getIconIndex() {
        // Any kind other than 1 maps to icon 0.
        switch(this.kind) {
            case 0:
                return 0;
            case 1:
                return 1;
            default:
                return 0;
        }
    }

    public int getKind() {
        return this.kind;
    }
}
