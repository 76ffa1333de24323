/*
 * Abstract heap element ordered through Comparable; subclasses supply compareTo and setHeap.
 */
package app.coroutine;

/**
 * A node of queue.HeapQueue: index is its place in the heap, setHeap binds it to a heap or unbinds
 * it.
 */
public abstract class HeapNode implements Comparable<HeapNode> {
	public int index;

	public abstract void setHeap(Heap heap);
}
