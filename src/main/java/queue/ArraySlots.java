package queue;

import app.coroutine.g1_2;

/**
 * Parallel arrays of the given size: values[i] and handles[i] describe the same slot.
 */
public final class ArraySlots {
	public final Object[] values;
	public final g1_2[] handles;

	public ArraySlots(r2.h context, int size) {
		this.values = new Object[size];
		this.handles = new g1_2[size];
	}
}
