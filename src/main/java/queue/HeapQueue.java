/*
 * Priority queue of HeapNode items, smallest first by compareTo: insert appends and sifts up, and
 * removeAt fills the hole with the last item and sifts it up or down. The element count lives in a
 * volatile field read and written through the static updater, and the array starts at four slots
 * and doubles when full.
 */
package queue;

import app.coroutine.HeapNode;
import app.coroutine.Heap;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import kotlin.jvm.internal.Intrinsics;

/**
 * Binary min-heap over items[0..size). Each node's index field holds its current array index,
 * kept in step by swap, and is -1 once the node leaves the heap.
 */
public class HeapQueue {
	public static final AtomicIntegerFieldUpdater sizeUpdater = AtomicIntegerFieldUpdater.newUpdater(HeapQueue.class, "_size$volatile");
	public HeapNode[] items;
	private volatile int _size$volatile;

	public final void insert(HeapNode node) {
		// Binds the node to this queue before it is stored; removeAt unbinds it with setHeap(null).
		node.setHeap((Heap) this);
		HeapNode[] nodes = this.items;
		AtomicIntegerFieldUpdater updater;
		if (nodes == null) {
			nodes = new HeapNode[4];
			this.items = nodes;
		} else {
			updater = sizeUpdater;
			// Growth happens only when full and doubles the array: a size of 4 in a 4-slot array
			// gives 8 slots.
			if (updater.get(this) >= nodes.length) {
				HeapNode[] copy = Arrays.copyOf(nodes, sizeUpdater.get(this) * 2);
				Intrinsics.checkNotNullExpressionValue(copy, "copyOf(...)");
				nodes = copy;
				this.items = nodes;
			}
		}

		updater = sizeUpdater;
		int i = updater.get(this);
		updater.set(this, i + 1);
		nodes[i] = node;
		// Recording the index before sifting lets swap keep it correct as the node moves up.
		node.index = i;
		this.siftUp(i);
	}

	/**
	 * Expects a non-empty heap and an index below the current size; items must already exist from
	 * an earlier insert.
	 */
	public final HeapNode removeAt(int index) {
		HeapNode removed = null;
		HeapNode[] nodes = this.items;
		Intrinsics.checkNotNull(nodes);
		AtomicIntegerFieldUpdater updater = sizeUpdater;
		// After shrinking, the new size is the index of the last item, which fills the hole;
		// removing the last item itself skips the loop because index equals the new size.
		int newSize = updater.get(this) - 1;
		updater.set(this, newSize);

		while (true) {
			if (index >= updater.get(this)) {
				break;
			}

			this.swap(index, updater.get(this));
			// A moved item smaller than its parent only needs to go up; for example, index 4 has
			// parent (4 - 1) / 2 = 1.
			int parentIndex = (index - 1) / 2;
			if (index > 0) {
				HeapNode node = nodes[index];
				Intrinsics.checkNotNull(node);
				HeapNode parent = nodes[parentIndex];
				Intrinsics.checkNotNull(parent);
				if (node.compareTo(parent) < 0) {
					this.swap(index, parentIndex);
					this.siftUp(parentIndex);
					break;
				}
			}

			while (true) {
				int swapIndex;
				// Children sit at 2i+1 and 2i+2, and the smaller is chosen so the parent ends no
				// greater than either.
				swapIndex = index * 2 + 1;
				if (swapIndex >= updater.get(this)) {
					break;
				}

				HeapNode[] currentItems = this.items;
				Intrinsics.checkNotNull(currentItems);
				int rightIndex = index * 2 + 2;
				if (rightIndex < updater.get(this)) {
					HeapNode rightChild = currentItems[rightIndex];
					Intrinsics.checkNotNull(rightChild);
					HeapNode leftChild = currentItems[swapIndex];
					Intrinsics.checkNotNull(leftChild);
					if (rightChild.compareTo(leftChild) < 0) {
						swapIndex = rightIndex;
					}
				}

				HeapNode current = currentItems[index];
				Intrinsics.checkNotNull(current);
				HeapNode child = currentItems[swapIndex];
				Intrinsics.checkNotNull(child);
				if (current.compareTo(child) <= 0)
					break;

				this.swap(index, swapIndex);
				index = swapIndex;
			}
			break;
		}

		// The removed node now sits in the old last slot; it is unbound from this queue and the
		// slot is nulled so the array keeps no reference to it.
		removed = nodes[updater.get(this)];
		Intrinsics.checkNotNull(removed);
		removed.setHeap(null);
		removed.index = -1;
		nodes[updater.get(this)] = null;
		return removed;
	}

	public final void siftUp(int index) {
		HeapNode[] nodes;
		int nextIndex;
		for (int i = index; i > 0; i = nextIndex) {
			nodes = this.items;
			Intrinsics.checkNotNull(nodes);
			int parentIndex = (i - 1) / 2;
			HeapNode parentNode = nodes[parentIndex];
			Intrinsics.checkNotNull(parentNode);
			HeapNode node = nodes[i];
			Intrinsics.checkNotNull(node);
			if (parentNode.compareTo(node) <= 0)
				break;

			this.swap(i, parentIndex);
			nextIndex = parentIndex;
		}

	}

	public final void swap(int i, int j) {
		HeapNode[] nodes = this.items;
		Intrinsics.checkNotNull(nodes);
		HeapNode node1 = nodes[j];
		Intrinsics.checkNotNull(node1);
		HeapNode node2 = nodes[i];
		Intrinsics.checkNotNull(node2);
		nodes[i] = node1;
		nodes[j] = node2;
		node1.index = i;
		node2.index = j;
	}
}
