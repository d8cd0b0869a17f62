/*
 * Holds one item's data as decoded from message 45, together with the shared item lists and an
 * id-keyed cache. findById resolves an id through the cache, the worn slots and bagItems. For an
 * unknown id it queues a message-45 request and caches the blank placeholder, whose fields read
 * then fills in place. addLimited and removeCount keep ItemEntry counts in a list. Because equals
 * treats an Item and an ItemEntry with the same id as equal, indexOf with a bare Item finds its
 * entry.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class Item implements PacketHandler {
	public int price = 0;
	public int id, exp;
	public int nextExp;
	public String name = "???";
	public byte type;
	public short strengthBonus, toughnessBonus, staminaBonus, agilityBonus;
	public short techniqueBonus;
	public byte category, subtype;
	public int flags;
	public char[] values;
	public static Vector bagItems = new Vector(128);
	public static Vector mallBagItems = new Vector(24);
	public static Vector horseSouls = new Vector(10);
	public static Vector mallGoods = new Vector();
	static Vector shopGoods = new Vector();
	static Vector portableShopGoods = new Vector();
	static Vector storageItems = new Vector();

	static Dispatcher itemCache = new Dispatcher(128);

	/**
	 * The lookup order is cache, the 8 bag slots, bagItems, and finally a query with message
	 * 45. Except for bag hits, the result is cached, so later calls get the same object once the
	 * query fills it. An id of 0 returns null.
	 */
	public static synchronized Item findById(int id) {
		if (id == 0) {
			return null;
		}
		Integer key = new Integer(id);
		Item result = (Item) itemCache.get(key);
		if (result == null) {
			for (int slot = 0; slot < 8; slot++) {
				if (Role.wornItems[slot] != null
						&& Role.wornItems[slot].id == id) {
					result = Role.wornItems[slot];
					break;
				}
			}
			if (result == null) {
				// The placeholder has only its id set and serves as the search key into bagItems
				// through Item.equals.
				Item item = new Item();
				item.id = id;
				result = item;
				int idx = bagItems.indexOf(item);
				if (idx != -1) {
					result = ((ItemEntry) bagItems.elementAt(idx)).item;
				} else {
					// Until read handles the reply, the queued placeholder keeps its defaults,
					// such as the name "???".
					MainCanvas.gameSession.queue(item, 45);
				}
				itemCache.put(key, result);
			}
		}
		return result;
	}

	public static boolean addLimited(Item item, int count, Vector vector,
			int max) {
		int idx = vector.indexOf(item);
		if (idx == -1) {
			// A new entry is refused when the list already holds max entries. An existing entry is
			// refused when its count would exceed 99, and in that case nothing changes.
			if (vector.size() >= max) {
				return false;
			}
			ItemEntry entry = new ItemEntry();
			entry.item = item;
			entry.count += count;
			vector.addElement(entry);
		} else {
			int total = ((ItemEntry) vector.elementAt(idx)).count + count;
			if (total > 99) {
				return false;
			}
			((ItemEntry) vector.elementAt(idx)).count += count;
		}
		return true;
	}

	public static void removeCount(ItemEntry entry, int count, Vector vector) {
		// Removing an exact count drops the entry. For bagItems, the item goes back into
		// itemCache so findById still resolves it.
		if (entry.count == count) {
			if (vector.equals(bagItems)) {
				itemCache.put(new Integer(entry.item.id), entry.item);
			}
			vector.removeElement(entry);
		} else {
			entry.count -= count;
		}
	}

	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if ((obj instanceof Item)) {
			return ((Item) obj).id == id;
		}
		// Matching an ItemEntry lets Vector.indexOf and removeElement locate entries with a bare
		// Item.
		if ((obj instanceof ItemEntry)) {
			return ((ItemEntry) obj).item.id == id;
		}
		return false;
	}

	public final void write(int msgId, DataOutputStream writer) {
		try {
			writer.writeInt(id);
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	public final void read(int msgId, DataInputStream reader) {
		try {
			switch (msgId) {
			case 45:
				category = reader.readByte();
				id = reader.readInt();
				// Masking reads flags as an unsigned short, from 0 to 65535.
				flags = 0xffff & reader.readShort();
				name = MainCanvas.readString(reader);
				subtype = reader.readByte();
				short len = reader.readShort();
				// The values holds len/2 chars. A length of 0 returns early and leaves it
				// empty.
				values = new char[len / 2];
				if (len == 0) {
					return;
				}
				// For category 24 a fixed record follows, which replaces the id and name read
				// above; values then stays all zero chars.
				if (category == 24) {
					reader.readByte();
					id = reader.readInt();
					name = MainCanvas.readString(reader);
					type = reader.readByte();
					subtype = reader.readByte();
					exp = reader.readInt();
					nextExp = reader.readInt();
					strengthBonus = reader.readShort();
					toughnessBonus = reader.readShort();
					staminaBonus = reader.readShort();
					agilityBonus = reader.readShort();
					techniqueBonus = reader.readShort();
				} else {
					for (int i = 0; i < len / 2; i++) {
						values[i] = reader.readChar();
					}
				}
				break;
			}
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	/**
	 * Rethrows any Throwable, checked ones included, without wrapping it. The RuntimeException
	 * return type only lets callers write throw in front of the call.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
