import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * A recipe or a trade: slots[0] is the product, the rest the materials with their counts.
 */
public final class Recipe implements PacketHandler {

	static Vector learned = new Vector();
	static Vector categories = new Vector();
	static Vector recent = new Vector();
	static Vector craftable = new Vector();
	static Vector activeTrades = new Vector();

	int id;
	String name = "";
	byte tier;
	ItemEntry[] slots = new ItemEntry[0];

	/**
	 * 130: B tier.
	 */
	public void write(int cmd, DataOutputStream out) {
		try {
			out.writeByte(tier);
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * 130: B n, n recipes into craftable; 126 one into learned, 127 one into recent; any other
	 * code (59) reads one recipe into this object. A recipe is I id, T name, B n, n x (I itemId,
	 * T itemName, B icon, B count).
	 */
	public void read(int cmd, DataInputStream in) {
		try {
			if (cmd == 130) {
				craftable.removeAllElements();
				int n = in.read();
				for (int i = 0; i < n; i++) {
					Recipe r = new Recipe();
					r.readFields(in);
					craftable.addElement(r);
				}
				return;
			}
			readFields(in);
			if (cmd == 126) {
				learned.addElement(this);
			} else if (cmd == 127) {
				recent.addElement(this);
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	private void readFields(DataInputStream in) throws Exception {
		id = in.readInt();
		name = MainCanvas.readString(in);
		slots = new ItemEntry[in.read()];
		for (int i = 0; i < slots.length; i++) {
			ItemEntry entry = new ItemEntry();
			entry.item = new Item();
			entry.item.id = in.readInt();
			entry.item.name = MainCanvas.readString(in);
			entry.item.subtype = in.readByte();
			entry.count = in.readByte();
			slots[i] = entry;
		}
	}
}
