/*
 * Keeps a static list of entries read from the server and places them on the 3 by 9 shortcut grid
 * in GameAssets. Command 107 rebuilds the list from a count of entries. Command 108 fills one
 * entry, sets its timer in ProtocolTables.skillTable and, after sendPlace, puts it in the first
 * free cell of rows 1 and 2 and saves. refreshPlacements fills free cells in all rows with listed
 * entries that have a nonzero slot and are not already on the grid. Entries are matched by id
 * alone through equals, and every Vector lookup here depends on that.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Acts as a PacketHandler for commands 107 and 108; for negative commands it writes payload.
 */
public class Hero implements PacketHandler
{
    /**
     * Grid cells refer to an entry as action 1000 + id and icon 300 + id.
     */
    byte id;

    /**
     * Stored as the received byte minus one. Entries whose slot is 0 are never placed on the grid.
     */
    byte slot;
    short requiredLevel;

    byte parentId;

    private int cooldownSeconds;

    String name;
    String description;

    byte level;
    byte position;
    byte tier;
    static byte lastTappedId;

    static Vector all = new Vector();
    static final int perRow = 15;
    /**
     * Static, so it is shared by every instance. It is cleared only after a 108 reply actually
     * places an entry.
     */
    private static boolean awaitingPlacement = false;

    /**
     * Must be a byte[] whenever a negative command is written.
     */
    Object payload;

    Hero()
    {
    }

    public final void sendPlace()
    {
        // When combatPower is zero or less, a red notice is shown and nothing is sent.
        if (Role.combatPower <= 0)
        {
            MainCanvas.noticeBar.appendLine("战力不够！", 0xFF0000);
            return;
        }
        // The flag is set before sending, so the 108 reply handled in read knows to place this
        // entry.
        awaitingPlacement = true;
        MainCanvas.gameSession.send(this, 108);
    }

    public static void refreshPlacements()
    {
        // Marks each cell whose action is -1; those count as free.
        int[][] emptySlots = new int[3][9];
        Vector remaining = new Vector();

        boolean emptyFound = false;
        for (int index = 0; index < all.size(); index++)
        {
            Hero hero;
            if ((hero = (Hero) all.elementAt(index)).slot != 0)
                remaining.addElement(hero);
        }

        for (int row = 0; row < 3; row++)
        {
            for (int col = 0; col < 9; col++)
            {
                // Actions of 1000 and above hold an entry id. A probe Hero with that id finds the
                // listed entry and removes it, so it is not placed twice.
                if (GameAssets.shortcutActions[row][col] >= 1000)
                {
                    Hero hero;
                    (hero = new Hero()).id = (byte) (GameAssets.shortcutActions[row][col] - 1000);
                    int index;
                    if ((index = remaining.indexOf(hero)) != -1)
                        remaining.removeElementAt(index);
                }
                else if (GameAssets.shortcutActions[row][col] == -1)
                {
                    emptySlots[row][col] = -1;
                    emptyFound = true;
                }
            }
        }
        if (!emptyFound)
            return;

        // next counts free cells in row-major order, and the nth free cell gets the nth remaining
        // entry. Example: with two remaining entries and free cells at (0,4), (1,0) and (2,2),
        // only the first two cells are filled.
        int next = 0;
        for (int row = 0; row < 3; row++)
        {
            for (int col = 0; col < 9; col++)
            {
                if (emptySlots[row][col] == -1)
                {
                    if (next < remaining.size())
                    {
                        Hero hero = (Hero) remaining.elementAt(next);
                        GameAssets.shortcutLabels[row][col] = new StringBuffer("<图标").append(300 + hero.id).append(">").append(hero.name).toString();
                        GameAssets.shortcutIcons[row][col] = 300 + hero.id;
                        GameAssets.shortcutActions[row][col] = 1000 + hero.id;
                    }
                    next++;
                }
            }
        }
    }

    public final void write(int cmd, DataOutputStream stream)
    {
        try
        {
            // Command 108 carries only the id byte.
            if (cmd == 108)
            {
                stream.writeByte(this.id);
                return;
            }
            if (cmd < 0)
            {
                byte[] payload = (byte[]) this.payload;
                stream.writeShort(payload.length);
                stream.write(payload, 0, payload.length);
            }
        }
        catch (Throwable error)
        {
            // rethrow lets IOException leave write without being declared.
            throw rethrow(error);
        }
    }

    public final void read(int cmd, DataInputStream stream)
    {
        try
        {
            if (cmd == 107)
            {
                all.removeAllElements();
                int count = stream.read();
                for (int index = 0; index < count; index++)
                {
                    Hero hero;
                    (hero = new Hero()).read(stream.read(), stream);
                    hero.level = stream.readByte();
                    hero.position = stream.readByte();
                    // One byte packs two values: the low four bits become tier, and the high bits
                    // minus one become position. Example: 0x23 gives tier 3 and position 1.
                    hero.tier = (byte) (hero.position & 0xF);
                    hero.position = (byte) ((hero.position >> 4) - 1);
                    int found;
                    if ((found = all.indexOf(hero)) != -1)
                        all.setElementAt(hero, found);
                    else
                        all.addElement(hero);
                }
                return;
            }
            if (cmd == 108)
            {
                this.id = stream.readByte();
                this.slot = (byte) (stream.readByte() - 1);
                this.requiredLevel = stream.readShort();
                this.parentId = stream.readByte();
                this.cooldownSeconds = stream.readInt();

                // Only ids inside skillTable get a timer. Both timer fields become cooldownSeconds
                // times 1000, or 500 when it is zero; for example, 3 gives 3000.
                if (this.id > 0 && this.id < ProtocolTables.skillTable.length)
                {
                    int[] timer = (int[]) ProtocolTables.skillTable[this.id][1];
                    if (this.cooldownSeconds == 0)
                        timer[1] = timer[0] = 500;
                    else
                        timer[0] = timer[1] = this.cooldownSeconds * 1000;
                }
                this.name = MainCanvas.readString(stream);
                this.description = MainCanvas.readString(stream);
                if (all.indexOf(this) == -1)
                    all.addElement(this);
                // Placement goes ahead only for a nonzero slot while a sendPlace request is
                // waiting.
                if (this.slot == 0 || !awaitingPlacement)
                    return;
                // Covers rows 1 and 2 only, shifted down by one index. If the id is already in
                // those rows, the method returns and placement is skipped.
                int[][] emptySlots = new int[2][9];

                boolean found = false;
                for (int row = 1; row < 3; row++)
                {
                    for (int col = 0; col < 9; col++)
                    {
                        if (GameAssets.shortcutActions[row][col] == 1000 + this.id)
                            return;
                        if (GameAssets.shortcutActions[row][col] == -1)
                        {
                            emptySlots[row - 1][col] = -1;
                            found = true;
                        }
                    }
                }
                if (!found)
                    return;

                // The labelled break stops after the first free cell in row-major order.
                place:
                for (int row = 0; row < 2; row++)
                {
                    for (int col = 0; col < 9; col++)
                    {
                        if (emptySlots[row][col] == -1)
                        {
                            GameAssets.shortcutLabels[row + 1][col] = new StringBuffer("<图标").append(300 + this.id).append(">").append(this.name).toString();
                            GameAssets.shortcutIcons[row + 1][col] = 300 + this.id;
                            GameAssets.shortcutActions[row + 1][col] = 1000 + this.id;
                            break place;
                        }
                    }
                }
                // The save index is 6 plus the local player's profession. Early returns above
                // leave awaitingPlacement set.
                MainCanvas.saveGame(6 + MainCanvas.localPlayer.getEquipInfo().profession);
                awaitingPlacement = false;
                return;
            }
        }
        catch (Throwable error)
        {
            throw rethrow(error);
        }
    }

    /**
     * Uses a probe Hero carrying only the id. It returns the listed instance, or null when none
     * matches.
     */
    static Hero findById(byte id)
    {
        Hero hero;
        (hero = new Hero()).id = id;
        int index;
        if ((index = all.indexOf(hero)) != -1)
            return (Hero) all.elementAt(index);
        return null;
    }

    /**
     * Equality is by id alone.
     */
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o instanceof Hero)
        {
            if (((Hero) o).id == this.id)
                return true;
            return false;
        }
        return false;
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast to T is unchecked after erasure, so the original Throwable is thrown unchanged.
        // The return type lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
