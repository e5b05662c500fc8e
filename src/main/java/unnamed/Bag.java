/*
 * Keeps the player's single inventory: the coin balance, the item stacks, which good plant ids
 * have been harvested and which rewards are held. Plants and supplies come in through addPlant and
 * addSupply, which fill matching stacks up to 99 before opening new ones, and consumeItem and
 * removeItem take them out. The same object draws two scrolling lists of four rows: the full items
 * list and the visibleItems subset that filterVisibleItems rebuilds. Both lists share cursor,
 * scrollOffset and choice. save and load write and read every field in one fixed order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Bag implements GameConstants
{
    // Ids of harvested good plants; -1 marks an empty slot
    int[] harvestedKinds = new int[30];
    /**
     * Indexed by a Reward's getKind() in addReward, so those values must be 0 to 3.
     */
    boolean[] rewardFlags = new boolean[4];
    /**
     * addCoins keeps this between 0 and 999999, but load assigns it straight from the stream.
     */
    private int coins = 500;
    /**
     * Holds every stack in insertion order. save, drawBag, hasItem, consumeItem and moveCursor
     * with listType 0 all walk this list.
     */
    public Vector items;
    /**
     * A subset of items that only filterVisibleItems fills, so it stays stale until that method
     * runs again after items changes.
     */
    public Vector visibleItems;
    private final int MAX_STACK = 99;
    /**
     * Index into whichever list moveCursor last moved. The list cursor image is drawn beside this
     * row.
     */
    private int cursor;
    /**
     * Index of the first of the four rows drawn. clampScroll derives it from cursor.
     */
    private int scrollOffset;
    /**
     * Either 0 or 1; it picks the highlighted button in drawButtons.
     */
    private int choice;
    private boolean sellMode;
    private static Bag instance;

    /**
     * Creates the instance on the first call. load also goes through here, so loaded data replaces
     * the state of this same object.
     */
    public static Bag getInstance()
    {
        if (instance == null)
            instance = new Bag();
        return instance;
    }

    private Bag()
    {
        items = new Vector(20, 5);
        visibleItems = new Vector(20, 5);

        // -1 is the empty mark that recordHarvest and isRowFull look for. A 0 left here would read
        // as plant id 0 already harvested.
        for (int i = 0; i < harvestedKinds.length; i++)
            harvestedKinds[i] = -1;
    }

    // Rows are the id ranges 0-9, 10-19 and 20 upwards
    public boolean isRowFull(int row)
    {
        int rowCount0 = 0;
        int rowCount1 = 0;
        int rowCount2 = 0;

        // Counts the recorded ids in each range. recordHarvest stores each id once, so a count of
        // 10 in row 0 means every id from 0 to 9 is recorded.
        for (int i = 0; i < harvestedKinds.length; i++)
        {
            if (harvestedKinds[i] >= 0)
            {
                if (harvestedKinds[i] < 10)
                    rowCount0++;
                else if (harvestedKinds[i] < 20)
                    rowCount1++;
                else
                    rowCount2++;
            }
        }

        // Any row other than 0, 1 or 2 falls through and returns false.
        switch (row)
        {
            case 0:
                if (rowCount0 == 10)
                    return true;
                break;

            case 1:
                if (rowCount1 == 10)
                    return true;
                break;

            case 2:
                if (rowCount2 == 10)
                    return true;
                break;
        }

        return false;
    }

    public int countRewards()
    {
        int count = 0;

        // Counts the set flags, so the result runs from 0 to 4. A second reward of the same kind
        // still counts once.
        for (int i = 0; i < rewardFlags.length; i++)
            if (rewardFlags[i])
                count++;

        return count;
    }

    public int getCoins()
    {
        return coins;
    }

    public void addCoins(int add)
    {
        // A negative add subtracts. For example, 500 plus -700 gives -200, which is clamped to 0
        // below.
        coins += add;

        if (coins > 999999)
            coins = 999999;

        if (coins < 0)
            coins = 0;

        // PlayerRole.maxCoins is raised to the balance whenever the balance exceeds it, so this
        // never lowers it.
        if (coins > PlayerRole.maxCoins)
            PlayerRole.maxCoins = coins;
    }

    // Merges into existing stacks of the same kind, overflow goes into new stacks of at most MAX_STACK
    public void addSupply(Supply supply)
    {
        int harvest = supply.getCount();
        int remain = harvest;
        Supply temp = null;

        for (int i = 0; i < items.size(); i++)
        {
            if (!(items.elementAt(i) instanceof Supply))
                continue;

            temp = (Supply) items.elementAt(i);

            if (temp.getKind() != supply.getKind())
                continue;

            // The whole remainder goes into this stack when it fits. With a stack of 95 and 10
            // arriving, 95 is not <= 89, so remain becomes 95 + 10 - 99 = 6, the stack is capped
            // at 99, and the search moves on to the next stack of that kind.
            if (temp.getCount() <= MAX_STACK - remain)
            {
                temp.addCount(remain);
                return;
            }

            remain = temp.getCount() + remain - MAX_STACK;
            temp.setCount(MAX_STACK);
        }

        // When no matching stack exists, 250 units become stacks of 99 and 99, then one of 52
        // below.
        while (remain > MAX_STACK)
        {
            items.addElement(new Supply(supply.getKind(), MAX_STACK));
            remain -= MAX_STACK;
        }

        if (remain > 0)
            items.addElement(new Supply(supply.getKind(), remain));
    }

    public void addReward(Reward reward)
    {
        int idx = reward.getKind();
        // The flag is indexed by kind. The reward is appended as its own entry and never merged,
        // so a repeated kind adds another entry while the flag simply stays set.
        rewardFlags[idx] = true;
        items.addElement(reward);
    }

    public boolean hasReward(int index)
    {
        // index must be 0 to 3, the length of rewardFlags.
        return rewardFlags[index];
    }

    // Stores the id in the first free slot unless it is already recorded
    private void recordHarvest(int idx)
    {
        // 30 is the length of harvestedKinds. When every slot is taken, the id is not recorded.
        for (int i = 0; i < 30; i++)
            if (harvestedKinds[i] == idx)
                return;

        // This second pass runs only when the id was not found, and fills the first slot still
        // holding -1.
        for (int i = 0; i < 30; i++)
            if (harvestedKinds[i] < 0)
            {
                harvestedKinds[i] = idx;
                return;
            }
    }

    public int filterVisibleItems()
    {
        // Keeps type 0 and type 2 entries in their original order and drops type 1. The returned
        // size is the list that drawInventory, getSelectedItem and moveCursor with a listType
        // other than 0 work on.
        visibleItems.removeAllElements();

        int total = items.size();

        for (int i = 0; i < total; i++)
        {
            byte type = ((Plant) items.elementAt(i)).getType();

            switch (type)
            {
                case 0:
                case 2:
                    visibleItems.addElement(items.elementAt(i));
                    break;
            }
        }

        return visibleItems.size();
    }

    public Plant getSelectedItem()
    {
        // Reads visibleItems at cursor. cursor must therefore have been moved over that list, and
        // filterVisibleItems must have run since items last changed.
        return (Plant) visibleItems.elementAt(cursor);
    }

    public void drawInventory(Graphics graphics)
    {
        int total = visibleItems.size();
        int end = total;

        // At most four rows are drawn, from scrollOffset up to end. For example, 6 entries with
        // scrollOffset 2 draws rows 2 to 5.
        if (end > scrollOffset + 4)
            end = scrollOffset + 4;

        Tools.resetClip(graphics);

        int x = 32;
        int y = 58;

        graphics.drawImage(UiImages.bagTitleImage, x + 88, y + 20, Graphics.VCENTER | Graphics.HCENTER);
        graphics.drawImage(UiImages.panelImage, x + 88, y + UiImages.titleBarImage.getHeight(), Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(UiImages.coinPanelImage, x + 88, y + UiImages.titleBarImage.getHeight() + UiImages.panelImage.getHeight() + 2,
                           Graphics.TOP | Graphics.HCENTER);

        if (total > 0)
        {
            final int sp = 30;
            int dy = y + UiImages.titleBarImage.getHeight() + 12;
            int dx = x + 7;
            // Rows are 30 pixels apart, counted from the first drawn row. With cursor 3 and
            // scrollOffset 1, the cursor image sits 30 * 2 + 5 = 65 pixels below dy.
            graphics.drawImage(UiImages.listCursorImage, x + 81, dy + sp * (cursor - scrollOffset) + 5, Graphics.TOP | Graphics.HCENTER);
            Tools.drawProgressBar(graphics, x + 115 + 32, y + 58, 100, 0, scrollOffset, total, 4, UiImages.scrollBarImage);
            dx += 6;
            dy += 5;

            for (int i = scrollOffset; i < end; i++)
                drawVisibleItem(graphics, i, dx, dy + sp * (i - scrollOffset));

            Tools.resetClip(graphics);
        }

        // The balance is drawn under the panel even when the list is empty.
        Tools.drawNumber(graphics, UiImages.numberImage, coins, x + 88, y + UiImages.titleBarImage.getHeight() + UiImages.panelImage.getHeight() + 8, 2);
    }

    public void addPlant(Plant2 plant, boolean harvested)
    {
        // harvested is true for a live harvest and false when load() rebuilds saved stacks. Only a
        // live harvest shows messages and changes the PlayerRole records.
        if (harvested)
        {
            // An unfinished plant is retyped with setKind(30) and is never recorded by
            // recordHarvest.
            if (!plant.isDone())
            {
                MainCanvas.showMessage("收获一颗劣质植物");
                plant.setKind(30);
            }
            else
            {
                // Only finished plants reach recordHarvest, with their own kind.
                recordHarvest(plant.getKind());

                if (plant.getQuality() == 3)
                {
                    MainCanvas.showMessage("收获一颗完美植物");
                    PlayerRole.perfectHarvestCount++;
                }
            }

            // Counts every live harvest. perfectHarvestCount above counts only those whose quality
            // is 3.
            PlayerRole.harvestCount++;
        }

        int add = plant.getCount();
        int remain = add;

        // Works like addSupply, but a stack only takes plants of the same kind and quality, and
        // Supply entries are skipped.
        for (int i = 0; i < items.size(); i++)
        {
            if (!(items.elementAt(i) instanceof Plant2))
                continue;

            Plant2 temp = (Plant2) items.elementAt(i);

            // Plants merge only when both their kind and their quality match.
            if (temp.getKind() != plant.getKind()
                    || temp.getQuality() != plant.getQuality())
                continue;

            if (temp.getCount() <= MAX_STACK - remain)
            {
                temp.addCount(remain);
                return;
            }

            remain = temp.getCount() + remain - MAX_STACK;
            temp.setCount(MAX_STACK);
        }

        // Overflow beyond the last matching stack opens new stacks of 99, then one with the rest,
        // each keeping the incoming quality.
        while (remain > MAX_STACK)
        {
            items.addElement(new Plant2(plant.getKind(), MAX_STACK,
                                        plant.getQuality()));
            remain -= MAX_STACK;
        }

        if (remain > 0)
            items.addElement(new Plant2(plant.getKind(), remain, plant.getQuality()));
    }

    public void removeItem(Plant item)
    {
        // Removes the whole first entry equal to item, whatever its count.
        items.removeElement(item);
    }

    public void consumeItem(int type, int id)
    {
        int count = items.size();
        int i = 0;

        // Takes one unit from the first stack that matches both type and kind. The stack is
        // removed when it reaches 0. If nothing matches, the loop ends and the bag is unchanged.
        for (; i < count; i++)
        {
            Plant someItem = (Plant) items.elementAt(i);

            if (someItem.getType() == type && someItem.getKind() == id)
            {
                someItem.setCount(someItem.getCount() - 1);

                if (someItem.getCount() == 0)
                    items.removeElementAt(i);
                break;
            }
        }
    }

    private void drawItem(Graphics graphics, int idx, int x, int y)
    {
        // One row of the items list: a 24-pixel icon at x, a name centred on a 240-pixel width,
        // and the count at x + 124.
        Plant item = (Plant) items.elementAt(idx);
        final int nameW = UiImages.plantNamesImage.getWidth();
        // plantNamesImage holds 30 equal rows, so one row is a thirtieth of its height.
        // itemNamesImage and rewardName are cut with this same row height and width.
        final int nameH = UiImages.plantNamesImage.getHeight() / 30;
        byte type = item.getType();
        int kind = item.getKind();
        int value = item.getIconIndex();

        switch (type)
        {
            case 0:
                // The icon column is getIconIndex() * 24. The name is centred on a 240-pixel
                // width, so a 100-pixel-wide name starts at x 70.
                Tools.drawImageRegion(graphics, UiImages.seedIconsImage, x, y, value * 24, 0, 24, 24);
                ((Plant2) item).drawQualityStars(graphics, x + 3, y + 17);

                // Ids of 30 and above have no row in plantNamesImage and use row 5 of itemNamesImage instead.
                if (kind < 30)
                    Tools.drawImageRegion(graphics, UiImages.plantNamesImage, (240 - nameW) >> 1, y, 0, nameH * kind, nameW, nameH);
                else
                    Tools.drawImageRegion(graphics, UiImages.itemNamesImage, (240 - nameW) >> 1, y, 0, nameH * 5, nameW, nameH);

                Tools.drawNumber(graphics, UiImages.numberImage, item.getCount(), x + 100 + 24, y + 10, 2);
                break;

            case 1:
                Tools.drawImageRegion(graphics, UiImages.toolIconsImage, x, y, value * 24, 0, 24, 24);

                // Tool kind 0 uses row 0 of itemNamesImage, and every other kind uses row 1.
                if (kind == 0)
                    Tools.drawImageRegion(graphics, UiImages.itemNamesImage, (240 - nameW) >> 1, y, 0, 0, nameW, nameH);
                else
                    Tools.drawImageRegion(graphics, UiImages.itemNamesImage, (240 - nameW) >> 1, y, 0, nameH, nameW, nameH);

                Tools.drawNumber(graphics, UiImages.numberImage, item.getCount(), x + 100 + 24, y + 10, 2);
                break;

            case 2:
                Tools.drawImageRegion(graphics, UiImages.rewardIcon, x, y, value * 24, 0, 24, 24);
                // The reward name row is the reward kind.
                Tools.drawImageRegion(graphics, UiImages.rewardName, (240 - nameW) >> 1, y, 0, kind * nameH, nameW, nameH);
                Tools.drawNumber(graphics, UiImages.numberImage, item.getCount(), x + 100 + 24, y + 10, 2);
                break;
        }
    }

    private void drawVisibleItem(Graphics graphics, int idx, int x, int y)
    {
        // Same layout as drawItem, but reads visibleItems. filterVisibleItems keeps type 1 out of
        // that list, so there is no type 1 case here.
        Plant item = (Plant) visibleItems.elementAt(idx);
        final int nameW = UiImages.plantNamesImage.getWidth();
        final int nameH = UiImages.plantNamesImage.getHeight() / 30;
        int kind = item.getKind();
        int value = item.getIconIndex();

        switch (item.getType())
        {
            case 0:
                Tools.drawImageRegion(graphics, UiImages.seedIconsImage, x, y, value * 24, 0, 24, 24);
                ((Plant2) item).drawQualityStars(graphics, x + 3, y + 17);

                if (kind < 30)
                    Tools.drawImageRegion(graphics, UiImages.plantNamesImage, (240 - nameW) >> 1, y, 0, nameH * kind, nameW, nameH);
                else
                    Tools.drawImageRegion(graphics, UiImages.itemNamesImage, (240 - nameW) >> 1, y, 0, nameH * 5, nameW, nameH);

                Tools.drawNumber(graphics, UiImages.numberImage, item.getCount(), x + 100 + 24, y + 10, 2);
                break;

            case 2:
                Tools.drawImageRegion(graphics, UiImages.rewardIcon, x, y, value * 24, 0, 24, 24);
                Tools.drawImageRegion(graphics, UiImages.rewardName, (240 - nameW) >> 1, y, 0, kind * nameH, nameW, nameH);
                Tools.drawNumber(graphics, UiImages.numberImage, item.getCount(), x + 100 + 24, y + 10, 2);
                break;
        }
    }

    public void drawBag(Graphics graphics)
    {
        // Uses the same frame, cursor and scroll bar as drawInventory, but lists every entry of
        // items and indexes drawItem by position in items.
        int total = items.size();
        int end = total;

        if (end > scrollOffset + 4)
            end = scrollOffset + 4;

        Tools.resetClip(graphics);

        int x = 32;
        int y = 58;
        graphics.drawImage(UiImages.bagTitleImage, x + 88, y + 20, Graphics.VCENTER | Graphics.HCENTER);
        graphics.drawImage(UiImages.panelImage, x + 88, y + UiImages.titleBarImage.getHeight(), Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(UiImages.coinPanelImage, x + 88, y + UiImages.titleBarImage.getHeight() + UiImages.panelImage.getHeight() + 2,
                           Graphics.TOP | Graphics.HCENTER);

        if (total > 0)
        {
            final int sp = 30;
            int dy = y + UiImages.titleBarImage.getHeight() + 12;
            int dx = x + 7;
            graphics.drawImage(UiImages.listCursorImage, x + 81, dy + sp * (cursor - scrollOffset) + 5, Graphics.TOP | Graphics.HCENTER);
            Tools.drawProgressBar(graphics, x + 115 + 32, y + 58, 100, 0, scrollOffset, total, 4, UiImages.scrollBarImage);
            dx += 6;
            dy += 5;

            for (int i = scrollOffset; i < end; i++)
                drawItem(graphics, i, dx, dy + sp * (i - scrollOffset));

            Tools.resetClip(graphics);

            // The sell and cancel buttons appear only while sellMode is set and the list is not
            // empty.
            if (sellMode)
                drawButtons(graphics);
        }

        Tools.drawNumber(graphics, UiImages.numberImage, coins, x + 88, y + UiImages.titleBarImage.getHeight() + UiImages.panelImage.getHeight() + 8, 2);
    }

    public void resetScroll()
    {
        scrollOffset = 0;
        cursor = 0;
        choice = 0;
    }

    public void reset()
    {
        // Clears the harvest records, the reward flags and the cursor state, then adds 5 units
        // each of supply kinds 0 and 1. items and coins are left as they are, so the new supplies
        // merge into any existing stacks.
        for (int i = 0; i < harvestedKinds.length; i++)
            harvestedKinds[i] = -1;

        for (int i = 0; i < rewardFlags.length; i++)
            rewardFlags[i] = false;

        scrollOffset = 0;
        cursor = 0;
        choice = 0;
        addSupply(new Supply(0, 5));
        addSupply(new Supply(1, 5));
    }

    public void moveChoice(int direction)
    {
        // There are only two choices, so each direction just toggles between 0 and 1. Any other
        // direction value leaves choice unchanged.
        switch (direction)
        {
            case 0:
                choice--;

                if (choice < 0)
                    choice = 1;
                break;

            case 1:
                choice++;

                if (choice > 1)
                    choice = 0;
                break;
        }
    }

    private void clampScroll(int total)
    {
        // Keeps the cursor on the third of the four visible rows where it can. With 10 entries,
        // cursor 1 gives offset 0, cursor 5 gives 3, and cursor 8 or 9 gives 10 - 4 = 6.
        if (cursor <= 2)
            scrollOffset = 0;
        else if (cursor >= total - 2)
            scrollOffset = total - 4;
        else
            scrollOffset = cursor - 2;
    }

    public void moveCursor(int direction, int listType)
    {
        int total = 0;

        // listType 0 moves over items, and any other value moves over visibleItems. The cursor
        // stops at either end instead of wrapping.
        if (listType == 0)
            total = items.size();
        else
            total = visibleItems.size();

        if (total <= 0)
            return;

        switch (direction)
        {
            case 0:
                cursor--;

                if (cursor < 0)
                    cursor = 0;
                break;

            case 1:
                cursor++;

                if (cursor > total - 1)
                    cursor = total - 1;
                break;
        }

        clampScroll(total);
    }

    public static Bag load(DataInputStream in)
    {
        Bag bag = Bag.getInstance();
        // Only items is cleared. The fixed arrays are overwritten by the reads below, and
        // visibleItems keeps its old entries until filterVisibleItems runs.
        bag.items.removeAllElements();

        try
        {
            bag.coins = in.readInt();

            for (int i = 0; i < bag.harvestedKinds.length; i++)
                bag.harvestedKinds[i] = in.readInt();

            for (int i = 0, len = bag.rewardFlags.length; i < len; i++)
                bag.rewardFlags[i] = in.readBoolean();

            // The read order must match save(): coins, 30 slot ids, 4 flags, the item count, then
            // type, kind and count for each item.
            int count = in.readInt();

            for (int i = 0; i < count; i++)
            {
                int type = in.readInt();
                int kind = in.readInt();
                int total = in.readInt();

                switch (type)
                {
                    case 0:
                        // Only type 0 carries an extra quality int. Passing false keeps records and
                        // messages untouched on load.
                        bag.addPlant(new Plant2(kind, total, in.readInt()), false);
                        break;

                    case 1:
                        bag.addSupply(new Supply(kind, total));
                        break;

                    case 2:
                        // A reward is rebuilt from its kind alone, so its saved count is read but
                        // not used. addReward sets the flag again after the flags were read.
                        bag.addReward(new Reward(kind));
                        break;
                }
            }
        }
        catch (Exception e)
        {
            // On a read error, the bag keeps whatever was read up to that point and is still
            // returned.
            System.out.println(e);
            System.out.println("read bag error");
        }

        return bag;
    }

    public void save(DataOutputStream out)
    {
        try
        {
            out.writeInt(coins);

            for (int i = 0; i < harvestedKinds.length; i++)
                out.writeInt(harvestedKinds[i]);

            for (int i = 0, len = rewardFlags.length; i < len; i++)
                out.writeBoolean(rewardFlags[i]);

            int count = items.size();
            out.writeInt(count);

            for (int i = 0; i < count; i++)
            {
                // Each entry is written through Plant's getters. Types other than 0 write exactly
                // three ints.
                Plant item = (Plant) items.elementAt(i);
                out.writeInt(item.getType());
                out.writeInt(item.getKind());
                out.writeInt(item.getCount());

                // Matches load(), which reads the quality only for type 0.
                if (item.getType() == 0)
                    out.writeInt(item.getQuality());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public boolean getSellMode()
    {
        return sellMode;
    }

    private void drawButtons(Graphics graphics)
    {
        if (sellMode)
        {
            // The selected button is drawn red and the other black, at y 100 and 120.
            Tools.drawCenteredString(graphics, "出售", 100, choice == 0 ? 0xff0000 : 0, GameConstants.defaultFont);
            Tools.drawCenteredString(graphics, "取消", 120, choice == 1 ? 0xff0000 : 0, GameConstants.defaultFont);
        }
    }

    public boolean hasItem(int type, int kind)
    {
        int total = items.size();

        for (int i = 0; i < total; i++)
        {
            // Returns true at the first entry with a matching type and kind, whatever its count.
            Plant temp = (Plant) items.elementAt(i);

            if (type != temp.getType() || kind != temp.getKind())
                continue;

            return true;
        }

        return false;
    }
}
