/*
 * Duel record sent under three opcodes and filled by one reply. Opcode 157 sends a new duel built
 * by the seven-argument constructor. Opcode 156 sends only duelId, and the 156 reply fills time,
 * stake, names, ratios and flags. Opcode 158 sends a join request. The initializer block runs
 * before either constructor and sets every string field to empty.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Duel record. Equality uses duelId only, so Vector lookups match by id.
 */
public final class MailItem implements PacketHandler {

    int duelId;
    String title;
    String ownerName;
    byte time;
    byte count;
    boolean locked;
    int stake;
    byte shareRatio;
    private String newTitle;
    private String password;
    String joinPassword;
    byte joinShareRatio;
    boolean started;
    boolean read;

    {
        // The empty defaults mean a record made from an id alone still holds a string in each text
        // field.
        this.title = "";
        this.ownerName = "";
        this.newTitle = "";
        this.password = "";
        this.joinPassword = "";
    }

    public MailItem(int duelId) {
        this.duelId = duelId;
    }

    /**
     * The title argument is stored in newTitle, not title. duelId stays 0.
     */
    public MailItem(String title, byte time, byte count, boolean locked, int stake, byte shareRatio, String password) {
        this.newTitle = title;
        this.time = time;
        this.count = count;
        this.locked = locked;
        this.stake = stake;
        this.shareRatio = shareRatio;
        this.password = password;
    }

    // -- serialization --

    public final void write(int opCode, DataOutputStream out) {
        try {
            switch(opCode) {
            // The peer reads these fields in this order: title, time, count, locked, stake,
            // shareRatio, password.
            case 157:
                MainCanvas.writeString(out, newTitle);
                out.writeByte(time);
                out.writeByte(count);
                out.writeBoolean(locked);
                out.writeInt(stake);
                out.writeByte(shareRatio);
                MainCanvas.writeString(out, password);
                return;

            // For 156 only the id goes out; the details come back through read under the same
            // opcode.
            case 156:
                out.writeInt(duelId);
                return;

            // Opcode 158 sends id, joinShareRatio and joinPassword. Any other opcode writes nothing.
            case 158:
                out.writeInt(duelId);
                out.writeByte(joinShareRatio);
                MainCanvas.writeString(out, joinPassword);
                break;
            }

        } catch(Throwable e) {
            throw rethrow(e);
        }
    }

    public final void read(int opCode, DataInputStream in) {
        try {
            // Only opcode 156 fills fields. It reads in wire order, with the title and owner
            // strings between stake and shareRatio.
            if(opCode == 156) {
                time = in.readByte();
                count = in.readByte();
                locked = in.readBoolean();
                stake = in.readInt();
                title = MainCanvas.readString(in);
                ownerName = MainCanvas.readString(in);
                shareRatio = in.readByte();
                joinShareRatio = in.readByte();
                started = in.readBoolean();
                read = in.readBoolean();
                // When screen 259 is the one shown, it is rebuilt at once so it shows the values
                // just read.
                if(GameAssets.gameCanvas.screenId == 259) {
                    ActionBarManager.buildScreen(GameAssets.gameCanvas.screenId);
                }
            }
        } catch(Throwable e) {
            throw rethrow(e);
        }
    }

    public final boolean equals(Object compared) {
        if(this == compared) {
            return true;
        }

        if(compared instanceof MailItem) {
            // A record made with new MailItem(id) is enough to find or remove the full record with
            // that id in a Vector.
            return ((MailItem)compared).duelId == duelId;
        }

        return false;

    }

    // 不声明受检异常地重新抛出
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }

}
