/*
 * Keeps menu items in insertion order as a doubly linked list with a cursor in selected. Lookups
 * by id scan from head, so with duplicate ids the first match is used. Flag bit 0x02 is set or
 * cleared by setMarked and counted by countMarked; select accepts only items with that bit, while
 * moveNext and movePrev land only on items with both 0x01 and 0x02 set.
 */
package app.ui;

/**
 * Doubly-linked list of menu items with mark/select semantics.
 */
public class MenuList {

	/** Currently selected (cursor) item */
	public MenuItem selected;

	/** First item in the list */
	public MenuItem head;

	/** Last item in the list */
	public MenuItem tail;

	/** Number of items added */
	public int count;

	public MenuList() {
		this.selected = null;
		this.head = null;
		this.tail = null;
		this.count = 0;
	}

	/** Returns number of items with bit 1 of flags set (marked) */
	public final int countMarked() {
		int markedCount = 0;

		for (MenuItem item = this.head; item != null; item = item.next) {
			if ((item.flags & 0x02) != 0) {
				++markedCount;
			}
		}

		return markedCount;
	}

	/**
	 * Appends at the tail in constant time; the caller's lines array itself is stored, not copied.
	 */
	public final void addItem(int id, String[] lines, int flags) {
		MenuItem item = new MenuItem(this);
		item.id = id;
		item.lines = lines;
		item.flags = flags;
		item.next = null;
		item.prev = null;

		if (this.head == null) {
			this.head = item;
			this.tail = item;
		} else {
			this.tail.next = item;
			item.prev = this.tail;
			this.tail = item;
		}

		++this.count;
	}

	/**
	 * Same as addItem, with the text wrapped in a one-line array.
	 */
	public final void addItemText(int id, String text, int flags) {
		MenuItem item = new MenuItem(this);
		item.id = id;
		item.lines = new String[1];
		item.lines[0] = text;
		item.flags = flags;
		item.next = null;
		item.prev = null;

		if (this.head == null) {
			this.head = item;
			this.tail = item;
		} else {
			this.tail.next = item;
			item.prev = this.tail;
			this.tail = item;
		}

		++this.count;
	}

	/**
	 * Position is found by the selected item's id, not its reference, so duplicate ids report the
	 * first match; -1 when nothing is selected.
	 */
	public final int indexOfSelected() {
		if (this.selected != null) {
			int targetId = this.selected.id;
			MenuItem current = this.head;
			boolean found = false;

			int index = 0;
			while (current != null && !found) {
				if (current.id == targetId) {
					found = true;
				} else {
					current = current.next;
					++index;
				}
			}

			if (!found) {
				index = -1;
			}

			return index;
		} else {
			return -1;
		}
	}

	public final MenuItem getItem(int targetId) {
		return this.findItem(targetId);
	}

	private MenuItem findItem(int targetId) {
		MenuItem current = this.head;
		boolean found = false;

		while (current != null && !found) {
			if (current.id == targetId) {
				found = true;
			} else {
				current = current.next;
			}
		}

		if (!found) {
			current = null;
		}

		return current;
	}

	public final void setMarked(int targetId, boolean marked) {
		MenuItem item;
		if ((item = this.findItem(targetId)) != null) {
			if (marked) {
				item.flags |= 0x02;
			} else {
				item.flags &= ~0x02;
			}
		}
	}

	/**
	 * Unknown ids and items without bit 0x02 are ignored, leaving the cursor where it was.
	 */
	public void select(int targetId) {
		MenuItem item;
		if ((item = this.findItem(targetId)) != null && (item.flags & 0x02) != 0) {
			this.selected = item;
		}
	}

	/**
	 * Walks forward from the cursor, wrapping from tail to head, to the first item whose flags
	 * include 0x03; meeting the cursor again means none qualify and selected is kept. Returns
	 * whether the cursor is now on head: with items A(3), B(1), C(3) and the cursor on C, the walk
	 * wraps to A, selects it and returns true.
	 */
	public final boolean moveNext(int markFlag, boolean wrap) {
		MenuItem nextItem = null;
		boolean found = false;

		if (this.selected != null) {
			if (this.selected.next != null) {
				nextItem = this.selected.next;
			} else {
				nextItem = this.head;
			}

			if (nextItem != null) {
				while (nextItem != null && nextItem != this.selected && !found) {
					if ((nextItem.flags & 0x03) == 0x03) {
						found = true;
					} else {
						nextItem = nextItem.next != null ? nextItem.next : this.head;
					}
				}
			}
		}

		if (nextItem != null && found) {
			this.selected = nextItem;
		}

		return this.selected == this.head;
	}

	/**
	 * Mirror of moveNext: walks backward, wrapping from head to tail, and returns whether the
	 * cursor is now on tail.
	 */
	public final boolean movePrev(int markFlag, boolean wrap) {
		MenuItem prevItem = null;
		boolean found = false;

		if (this.selected != null) {
			if (this.selected.prev != null) {
				prevItem = this.selected.prev;
			} else {
				prevItem = this.tail;
			}

			if (prevItem != null) {
				while (prevItem != null && prevItem != this.selected && !found) {
					if ((prevItem.flags & 0x03) == 0x03) {
						found = true;
					} else {
						prevItem = prevItem.prev != null ? prevItem.prev : this.tail;
					}
				}
			}
		}

		if (prevItem != null && found) {
			this.selected = prevItem;
		}

		return this.selected == this.tail;
	}
}
