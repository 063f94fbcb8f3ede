package unnamed;

/**
 * A growable list of objects with a public size, as BattleField uses it.
 */
public final class ObjectList {

	public int size;

	private Object[] items;

	private int increment;

	public ObjectList(int capacity, int increment) {
		items = new Object[capacity];
		this.increment = increment;
	}

	public final void add(Object o) {
		if (size == items.length) {
			Object[] grown = new Object[items.length + increment];
			System.arraycopy(items, 0, grown, 0, size);
			items = grown;
		}
		items[size++] = o;
	}

	public final Object get(int i) {
		return items[i];
	}

	/** Removes entry i; the later entries move down by one. */
	public final void remove(int i) {
		System.arraycopy(items, i + 1, items, i, size - i - 1);
		items[--size] = null;
	}

	public final void clear() {
		for (int i = 0; i < size; i++) {
			items[i] = null;
		}
		size = 0;
	}
}
