/*
 * Handles one list packet and its reply. read, for opcode 76, reads an id, a count and count pairs
 * of item id and string, then stamps the time and adds itself to MainCanvas.warningList. write
 * sends the id, a count and the ids from pickedIds that are above zero. createByType maps a type
 * code to a BlockCipher.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class ListData implements PacketHandler {

    short id;
    int[] itemIds;
    String[] names;
    byte current;
    int[] pickedIds;
    long timestamp;

    // -- serialization --

    public void write(int opCode, DataOutputStream out) {
        try {

            // The count byte goes out before the ids, so it is worked out first with the same
            // pickedIds[i] > 0 test the second loop uses; this keeps the count equal to the number
            // of ints that follow.
            byte nonZeroCount = 0;

            for(int i = 0; i < pickedIds.length; i++) {
                if(pickedIds[i] > 0) {
                    nonZeroCount++;
                }
            }

            out.writeShort(id);
            out.writeByte(nonZeroCount);
            for(int i = 0; i < pickedIds.length; i++) {
                if(pickedIds[i] > 0) {
                    out.writeInt(pickedIds[i]);
                }
            }

        } catch(Throwable e) {
            throw rethrow(e);
        }
    }

    public void read(int opCode, DataInputStream in) {
        try {
            if(opCode == 76) {
                id = in.readShort();

                int count;
                // in.read() gives 0 to 255, or -1 at end of stream, so a count of 0 or -1 leaves
                // the arrays unchanged and the object off warningList.
                if((count = in.read()) > 0) {
                    itemIds = new int[count];
                    names = new String[count];
                    // pickedIds starts all zero, so until entries are set, write sends a count of 0.
                    pickedIds = new int[count];
                    for(int i = 0; i < count; i++) {
                        itemIds[i] = in.readInt();
                        names[i] = MainCanvas.readString(in);
                    }

                    // The timestamp is set before the object is added to warningList.
                    timestamp = System.currentTimeMillis();
                    MainCanvas.warningList.addElement(this);
                }
            }
        } catch(Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Types 0 and 1 pick their own ciphers; 2 and any other value give DefaultCipher, so type 7
     * yields a DefaultCipher.
     */
    public static BlockCipher createByType(int type) {
        BlockCipher cipher;

        switch(type) {
        case 0:
            cipher = new SimpleCipher();
            break;

        case 1:
            cipher = new IdeaCipher();
            break;

        case 2:
            cipher = new DefaultCipher();
            break;

        default:
            cipher = new DefaultCipher();
            break;
        }

        return cipher;
    }

    // 不声明受检异常地重新抛出
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The call never returns normally. The RuntimeException return type only lets callers
        // write throw rethrow(e) so the compiler accepts that the catch block ends there.
        throw (T)thrown;
    }

}
