import java.io.DataInputStream;

/**
 * An item with its count in a list: the bag, a shop, storage, a mail, a recipe slot.
 * Entries compare by item id, against an entry or an Item.
 */
public final class ItemEntry {

	public Item item;
	public byte count;
	// caps the count dialogs
	public byte maxCount = 99;
	// 99 = NPC goods
	public byte type;
	public int quantity = 1;

	/**
	 * B count, then the item as reply 45 lays it out (B category, I id, ...).
	 */
	public static ItemEntry read(DataInputStream in) {
		ItemEntry entry = new ItemEntry();
		try {
			entry.count = in.readByte();
			entry.maxCount = entry.count;
			entry.item = new Item();
			entry.item.read(45, in);
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		return entry;
	}

	public final boolean equals(Object obj) {
		if (obj instanceof ItemEntry) {
			return ((ItemEntry) obj).item.id == item.id;
		}
		if (obj instanceof Item) {
			return ((Item) obj).id == item.id;
		}
		return false;
	}
}
