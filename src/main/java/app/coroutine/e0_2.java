package app.coroutine;

/** A node of queue.HeapQueue: h is its index in the heap, d binds it to a heap or unbinds it. */
public abstract class e0_2 implements Comparable<e0_2> {
	public int h;

	public abstract void d(f0 heap);
}
