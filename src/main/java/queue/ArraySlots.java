/*
 * Allocates two parallel slot arrays of the given size, one of plain values and one of
 * thread-context elements.
 */
package queue;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.ThreadContextElement;

public final class ArraySlots {
	public final Object[] values;
	public final ThreadContextElement[] handles;

	public ArraySlots(CoroutineContext context, int size) {
		this.values = new Object[size];
		this.handles = new ThreadContextElement[size];
	}
}
