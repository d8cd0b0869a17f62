public final class LinkedRing {

	/**
	 * The sentinel points to itself when the ring is empty, so getFirst returns null.
	 */
	public Node head = new Node("head", (Object) null, (Node) null);

	public LinkedRing() {
		head.prev = head.next = head;
	}

	public final Node getFirst() {
		Node nd;
		if (((nd = head.next) != head)) {
			return nd;
		}
		return null;
	}

}
