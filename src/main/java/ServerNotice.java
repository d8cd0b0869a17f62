import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class ServerNotice implements PacketHandler {

	ServerNotice(int serverId, String serverName) {
		this.id = serverId;
		this.label = serverName;
	}

	/**
	 * serverName is stored in key and zoneId in count.
	 */
	ServerNotice(int groupId, int serverId, String serverName, int zoneId) {
		this.groupId = groupId;
		this.id = serverId;
		this.key = serverName;
		this.count = zoneId;
	}

	int groupId;

	int id;

	byte kind;

	String label;

	String key = "";

	int count;

	int order;

	/**
	 * Equality uses group, id and key. label, kind, count and order are ignored.
	 */
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if ((obj instanceof ServerNotice)) {
			return ((((ServerNotice) obj).groupId == groupId)
					&& (((ServerNotice) obj).id == id) && key
						.equals(((ServerNotice) obj).key));
		}
		return false;
	}

	/**
	 * Only the id is sent, whatever the message.
	 */
	public final void write(int msgId, DataOutputStream writer) {
		try {
			writer.writeInt(id);
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	/**
	 * Every message is read the same way: its string becomes key and is appended to the list area.
	 */
	public final void read(int msgId, DataInputStream reader) {
		key = MainCanvas.readString(reader);
		UiUtil.listArea.setText(key);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
