package queue;

import app.coroutine.e0_2;
import app.coroutine.f0;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import kotlin.jvm.internal.Intrinsics;

/**
 * Binary min-heap over items[0..size). Each node's h field holds its current array index, kept in
 * step by swap, and is -1 once the node leaves the heap.
 */
public class HeapQueue {
	public static final AtomicIntegerFieldUpdater sizeUpdater = AtomicIntegerFieldUpdater.newUpdater(HeapQueue.class, "_size$volatile");
	public e0_2[] items;
	private volatile int _size$volatile;

	public final void insert(e0_2 node) {
		// Binds the node to this queue before it is stored; removeAt unbinds it with d(null).
		node.d((f0) this);
		e0_2[] nodes = this.items;
		AtomicIntegerFieldUpdater updater;
		if (nodes == null) {
			nodes = new e0_2[4];
			this.items = nodes;
		} else {
			updater = sizeUpdater;
			// When full, capacity doubles, e.g. 4 slots become 8; the first insert allocates 4.
			if (updater.get(this) >= nodes.length) {
				Object copy = Arrays.copyOf(nodes, sizeUpdater.get(this) * 2);
				Intrinsics.checkNotNullExpressionValue(copy, "copyOf(...)");
				nodes = (e0_2[]) copy;
				this.items = nodes;
			}
		}

		updater = sizeUpdater;
		int i = updater.get(this);
		updater.set(this, i + 1);
		nodes[i] = node;
		// The index is recorded before siftUp so that swap can keep it current.
		node.h = i;
		this.siftUp(i);
	}

	/**
	 * Requires items to be allocated and index < size. The last element takes the removed slot and
	 * then sifts up or down, and the removed node is returned from the old last slot.
	 */
	public final e0_2 removeAt(int index) {
		e0_2 removed = null;
		e0_2[] nodes = this.items;
		Intrinsics.checkNotNull(nodes);
		AtomicIntegerFieldUpdater updater = sizeUpdater;
		int newSize = updater.get(this) - 1;
		updater.set(this, newSize);

		while (true) {
			if (index >= updater.get(this)) {
				break;
			}

			this.swap(index, updater.get(this));
			// Parent index, e.g. index 5 has parent 2.
			int curIndex = (index - 1) / 2;
			if (index > 0) {
				e0_2 n1 = nodes[index];
				Intrinsics.checkNotNull(n1);
				e0_2 t1 = nodes[curIndex];
				Intrinsics.checkNotNull(t1);
				if (n1.compareTo(t1) < 0) {
					this.swap(index, curIndex);
					this.siftUp(curIndex);
					break;
				}
			}

			while (true) {
				int swapIndex;
				// Children of i sit at 2i+1 and 2i+2, e.g. 1 has children 3 and 4.
				swapIndex = index * 2 + 1;
				if (swapIndex >= updater.get(this)) {
					break;
				}

				e0_2[] currentItems = this.items;
				Intrinsics.checkNotNull(currentItems);
				int rightIndex = index * 2 + 2;
				if (rightIndex < updater.get(this)) {
					e0_2 left = currentItems[rightIndex];
					Intrinsics.checkNotNull(left);
					e0_2 right = currentItems[swapIndex];
					Intrinsics.checkNotNull(right);
					// The smaller child is chosen; on a tie the 2i+1 child is kept.
					if (left.compareTo(right) < 0) {
						swapIndex = rightIndex;
					}
				}

				e0_2 c1 = currentItems[index];
				Intrinsics.checkNotNull(c1);
				e0_2 c2 = currentItems[swapIndex];
				Intrinsics.checkNotNull(c2);
				if (c1.compareTo(c2) <= 0)
					break;

				this.swap(index, swapIndex);
				index = swapIndex;
			}
			break;
		}

		// The removed node now sits at index size. Its slot is nulled so the array keeps no
		// reference to it.
		removed = nodes[updater.get(this)];
		Intrinsics.checkNotNull(removed);
		removed.d(null);
		removed.h = -1;
		nodes[updater.get(this)] = null;
		return removed;
	}

	/**
	 * Moves the node toward the root while it is strictly smaller than its parent, so equal keys
	 * keep their order.
	 */
	public final void siftUp(int index) {
		e0_2[] nodes;
		int nextIndex;
		for (int i = index; i > 0; i = nextIndex) {
			nodes = this.items;
			Intrinsics.checkNotNull(nodes);
			int parentIndex = (i - 1) / 2;
			Comparable parentNode = nodes[parentIndex];
			Intrinsics.checkNotNull(parentNode);
			e0_2 node = nodes[i];
			Intrinsics.checkNotNull(node);
			if (parentNode.compareTo(node) <= 0)
				break;

			this.swap(i, parentIndex);
			nextIndex = parentIndex;
		}

	}

	public final void swap(int i, int j) {
		e0_2[] nodes = this.items;
		Intrinsics.checkNotNull(nodes);
		e0_2 node1 = nodes[j];
		Intrinsics.checkNotNull(node1);
		e0_2 node2 = nodes[i];
		Intrinsics.checkNotNull(node2);
		nodes[i] = node1;
		nodes[j] = node2;
		node1.h = i;
		node2.h = j;
	}
}
