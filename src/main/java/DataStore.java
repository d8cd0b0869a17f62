import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Another player as the lists hold it: friends (26), the block list (102), legion members,
 * search results and allies (105, 32, 38, 145). Equal by id.
 */
public final class DataStore implements PacketHandler {

	static Vector entries = new Vector();
	static Vector friends = new Vector();
	static Vector blockedList = new Vector();

	int id;
	String name = "";
	// 89 ('Y') = online
	byte status;
	byte mode;

	public DataStore(int id) {
		this.id = id;
	}

	public final boolean equals(Object obj) {
		return obj instanceof DataStore && ((DataStore) obj).id == id;
	}

	/**
	 * 24: I id, B mode, T name.
	 */
	public void write(int cmd, DataOutputStream out) {
		try {
			out.writeInt(id);
			out.writeByte(mode);
			MainCanvas.writeString(out, name);
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * 26 friends, 102 block list, 105 legion: B n, n x (I id, T name, B status).
	 */
	public void read(int cmd, DataInputStream in) {
		Vector list = cmd == 26 ? friends : cmd == 102 ? blockedList : entries;
		try {
			list.removeAllElements();
			int n = in.read();
			for (int i = 0; i < n; i++) {
				DataStore store = new DataStore(in.readInt());
				store.name = MainCanvas.readString(in);
				store.status = in.readByte();
				list.addElement(store);
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}
}
