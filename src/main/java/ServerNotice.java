import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class ServerNotice implements PacketHandler {

	ServerNotice(int id, String label) {
		this.id = id;
		this.label = label;
	}

	ServerNotice(int type, int id, String text, int options) {
		this.type = type;
		this.id = id;
		this.text = text;
		this.options = options;
	}

	int type;

	int id;

	byte kind;

	String label;

	String text = "";

	int options;

	int data;

	/**
	 * Equality uses type, id and text. label, kind, options and data are ignored.
	 */
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if ((obj instanceof ServerNotice)) {
			return ((((ServerNotice) obj).type == type)
					&& (((ServerNotice) obj).id == id) && text
						.equals(((ServerNotice) obj).text));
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
	 * Every message is read the same way: its string becomes text and is appended to the list area.
	 */
	public final void read(int msgId, DataInputStream reader) {
		text = MainCanvas.readString(reader);
		UiUtil.listArea.setText(text);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
