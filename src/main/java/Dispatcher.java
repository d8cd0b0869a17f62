import java.util.Hashtable;

/**
 * An ordered map: the newest entry stands first. A bounded one drops its oldest entry when a new
 * key would pass the capacity. count tells how many entries were put since the last takePending.
 */
public final class Dispatcher {

	/**
	 * The sentinel points to itself when the ring is empty, so getFirst returns null.
	 */
	public Node head = new Node("head", null, null);

	private Hashtable index = new Hashtable();
	private int capacity;
	private Node pendingEnd;
	public int count;

	public Dispatcher() {
		this(0);
	}

	public Dispatcher(int capacity) {
		head.prev = head.next = head;
		this.capacity = capacity;
		this.pendingEnd = head;
	}

	public final Node getFirst() {
		Node nd;
		if ((nd = head.next) != head) {
			return nd;
		}
		return null;
	}

	public synchronized Object get(Object key) {
		Node nd = (Node) index.get(key);
		return nd == null ? null : nd.value;
	}

	public synchronized boolean containsKey(Object key) {
		return index.containsKey(key);
	}

	/**
	 * Puts the entry first. Answers the key of the oldest entry when a bounded map drops it.
	 */
	public synchronized Object put(Object key, Object value) {
		Object dropped = null;
		Node nd = (Node) index.get(key);
		if (nd != null) {
			unlink(nd);
			nd.value = value;
		} else {
			nd = new Node(key, value, null);
			index.put(key, nd);
			if (capacity > 0 && index.size() > capacity) {
				Node last = head.prev;
				dropped = last.key;
				unlink(last);
				index.remove(dropped);
			}
		}
		nd.prev = head;
		nd.next = head.next;
		head.next.prev = nd;
		head.next = nd;
		count++;
		return dropped;
	}

	public synchronized void remove(Object key) {
		Node nd = (Node) index.remove(key);
		if (nd != null) {
			unlink(nd);
		}
	}

	public synchronized void clear() {
		head.prev = head.next = head;
		pendingEnd = head;
		index.clear();
		count = 0;
	}

	/**
	 * The entries put since the last take, as rows {key, value}, newest first. They stay for get.
	 */
	public synchronized Object[][] takePending() {
		int n = 0;
		for (Node nd = head.next; nd != pendingEnd && nd != head; nd = nd.next) {
			n++;
		}
		Object[][] rows = new Object[n][];
		Node nd = head.next;
		for (int i = 0; i < n; i++, nd = nd.next) {
			rows[i] = new Object[] { nd.key, nd.value };
		}
		pendingEnd = head.next;
		count = 0;
		return rows;
	}

	private void unlink(Node nd) {
		if (nd == pendingEnd) {
			pendingEnd = nd.next;
		}
		nd.prev.next = nd.next;
		nd.next.prev = nd.prev;
	}

}
