/**
 * One entry of a Dispatcher ring.
 */
public final class Node {

	public Object key;
	public Object value;
	public Node prev;
	public Node next;

	public Node(Object key, Object value, Node next) {
		this.key = key;
		this.value = value;
		this.next = next;
	}

}
