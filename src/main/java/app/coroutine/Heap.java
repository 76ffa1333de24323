package app.coroutine;

/** The heap that a HeapNode belongs to. */
public interface Heap {
}
