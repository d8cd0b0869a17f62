import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Mail record. Equality uses itemId only, so Vector lookups match by id.
 */
public final class MailItem implements PacketHandler {

    int itemId;
    String name;
    String desc;
    byte quality;
    byte count;
    boolean bound;
    int price;
    byte level;
    private String senderName;
    private String note;
    String content;
    byte slot;
    boolean expired;
    boolean read;

    {
        this.name = "";
        this.desc = "";
        this.senderName = "";
        this.note = "";
        this.content = "";
    }

    public MailItem(int itemId) {
        this.itemId = itemId;
    }

    /**
     * The name argument is stored in senderName, not name. itemId stays 0.
     */
    public MailItem(String name, byte quality, byte count, boolean bound, int price, byte level, String note) {
        this.senderName = name;
        this.quality = quality;
        this.count = count;
        this.bound = bound;
        this.price = price;
        this.level = level;
        this.note = note;
    }

    // -- serialization --

    public final void write(int opCode, DataOutputStream out) {
        try {
            switch(opCode) {
            // Opcode 157 sends the fields set by the seven-argument constructor, in this order.
            case 157:
                MainCanvas.writeString(out, senderName);
                out.writeByte(quality);
                out.writeByte(count);
                out.writeBoolean(bound);
                out.writeInt(price);
                out.writeByte(level);
                MainCanvas.writeString(out, note);
                return;

            // Opcode 156 sends only the id. The reply fills the fields in read.
            case 156:
                out.writeInt(itemId);
                return;

            // Opcode 158 sends id, slot and content. Any other opcode writes nothing.
            case 158:
                out.writeInt(itemId);
                out.writeByte(slot);
                MainCanvas.writeString(out, content);
                break;
            }

        } catch(Throwable e) {
            throw rethrow(e);
        }
    }

    public final void read(int opCode, DataInputStream in) {
        try {
            // Opcode 156 reply. The field order must match the packet.
            if(opCode == 156) {
                quality = in.readByte();
                count = in.readByte();
                bound = in.readBoolean();
                price = in.readInt();
                name = MainCanvas.readString(in);
                desc = MainCanvas.readString(in);
                level = in.readByte();
                slot = in.readByte();
                expired = in.readBoolean();
                read = in.readBoolean();
                // Screen 259 is rebuilt only while it is showing, so it reflects the new fields.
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
            return ((MailItem)compared).itemId == itemId;
        }

        return false;

    }

    // 不声明受检异常地重新抛出
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }

}
