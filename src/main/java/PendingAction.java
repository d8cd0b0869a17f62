/*
 * Represents one entry of an inbox or outbox queue, plus the messages that manage them: 48 lists a
 * queue, 49 adds an entry carrying an item, a value and a message, and 51 removes one by id. write
 * encodes the outgoing fields for each message id, and read applies the reply to the static
 * inboxQueue and outboxQueue. Entries compare equal by id alone, so removeElement drops whichever
 * listed entry has the reply's id.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class PendingAction implements PacketHandler {
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj instanceof PendingAction) {
			return (((PendingAction) obj).id == id);
		}

		return false;
	}

	static final byte REQUEST_INBOX = 1;
	static final byte REQUEST_OUTBOX = 2;
	String message = "";
	int value, amount;
	byte status;
	private byte queueType = REQUEST_OUTBOX;
	byte result;
	static Vector inboxQueue = new Vector(32), outboxQueue = new Vector(32);
	String name;
	ItemEntry target;
	int time;
	private int id;

	public final void sendRemove() {
		MainCanvas.gameSession.send(this, 51);
	}

	public final void sendAdd() {
		MainCanvas.gameSession.send(this, 49);
	}

	public static void requestList(byte queueType) {
		PendingAction action = new PendingAction();
		action.queueType = queueType;
		// Any other queueType sends nothing.
		if (queueType == REQUEST_INBOX || queueType == REQUEST_OUTBOX)
			MainCanvas.gameSession.send(action, 48);
	}

	public final void write(int msgId, DataOutputStream writer) {
		try {
			switch (msgId) {
			case 48:
				writer.writeByte(this.queueType);
				break;
			case 49:
				writer.writeInt(this.amount);
				writer.writeInt(this.target.item.id);
				// The count goes out as one byte, so only its low 8 bits are sent.
				writer.writeByte(this.target.count);
				writer.writeInt(this.value);
				MainCanvas.writeString(writer, this.message);
				writer.writeByte(this.status);
				break;
			case 51:
				writer.writeInt(this.id);
				writer.writeByte(this.result);
				break;
			default:
				break;
			}
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	public final void read(int msgId, DataInputStream reader) {
		try {
			if (msgId == 48) {
				Vector targetQueue = null;
				// The queue filled is chosen by the request's queueType. Listing the inbox also
				// resets Role.mailCount.
				if (this.queueType == REQUEST_INBOX) {
					targetQueue = inboxQueue;
					Role.mailCount = 0;
				} else if (this.queueType == REQUEST_OUTBOX) {
					targetQueue = outboxQueue;
				}
				// The queue is cleared before refilling, so a reply replaces the list rather than
				// appending to it. read returns one unsigned byte from 0 to 255, or -1 at end of
				// stream, which skips the loop.
				targetQueue.removeAllElements();
				int count = reader.read();
				for (int k = 0; k < count; k++) {
					PendingAction pa = new PendingAction();
					pa.id = reader.readInt();
					pa.time = reader.readInt();
					pa.name = MainCanvas.readString(reader);
					pa.target = new ItemEntry();
					pa.target = ItemEntry.read(reader);
					pa.value = reader.readInt();
					pa.message = MainCanvas.readString(reader);
					pa.status = reader.readByte();
					targetQueue.addElement(pa);
				}
				return;
			}

			if (msgId == 49) {
				// After an add, the sending object itself joins outboxQueue with its value reset
				// to 0.
				outboxQueue.addElement(this);
				this.value = 0;
			} else if (msgId == 51) {
				// A result of 3 selects the outbox and screen 118; any other result selects the
				// inbox and screen 117.
				if (this.result == 3) {
					outboxQueue.removeElement(this);
					ActionBarManager.buildScreen(118);
				} else {
					inboxQueue.removeElement(this);
					ActionBarManager.buildScreen(117);
				}
			}
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
