package com.ralretix.helpers;

/**
 * An IntArrayList can contain a resizable list of ints
 */
public class IntArrayList {

	/** The back-end array */
	private int[] mArray;
	/** The number of values added */
	private int mSize = 0;

	/**
	 * Creates a new IntArrayList with the given initial capacity
	 * 
	 * @param capacity
	 */
	public IntArrayList(int capacity) {
		mArray = new int[capacity];
	}

	/**
	 * Creates a new IntArrayList with an initial capacity of 25
	 */
	public IntArrayList() {
		this(25);
	}

	/**
	 * Make sure there is at least capacity amount of space in the array, if
	 * there isn't the array will resize to (size * 3 / 2)+1
	 * 
	 * @param capacity
	 */
	public void ensureCapacity(int capacity) {
		int curCap = mArray.length;
		if (capacity > curCap) {
			// Grows by about half: a capacity of 25 needing 26 becomes 38. A larger request is
			// used directly.
			int newcap = ((curCap * 3) / 2) + 1;
			if (newcap < capacity) {
				newcap = capacity;
			}
			mArray = copyOf(mArray, newcap);
		}
	}

	/**
	 * Add an int to the end of the list
	 * 
	 * @param integer
	 */
	public void add(int integer) {
		ensureCapacity(mSize + 1);
		mArray[mSize] = integer;
		mSize++;
	}

	/**
	 * Get the int at index
	 * 
	 * @param index
	 */
	public int get(int index) {
		if ((index < 0) || (index >= mSize)) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return mArray[index];
	}

	public int[] copyOf(int[] src, int dim) {
		int[] newarray = new int[dim];
		// Only the first mSize values are copied, so dim must be at least mSize.
		System.arraycopy(src, 0, newarray, 0, mSize);
		return newarray;
	}

	public int indexOf(int k) {
		final int size = mSize;
		// Returns the first match; slots past mSize are ignored.
		for (int i = 0; i < size; i++) {
			if (mArray[i] == k) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Remove an int from an index
	 * 
	 * @param index
	 * @return the removed value
	 */
	public int remove(int index) {
		int res = mArray[index];
		// Shifts the tail left by one to close the gap, keeping order: removing index 1 of size 4
		// moves 2 values.
		int numMoved = mSize - index - 1;
		if (numMoved > 0) {
			System.arraycopy(mArray, index + 1, mArray, index, numMoved);
		}
		mSize--;
		return res;
	}

	/**
	 * Clears the List
	 */
	public void clear() {
		// The capacity is kept and old values stay in the array but are unreachable.
		mSize = 0;
	}

	/**
	 * Set a value at an index
	 * 
	 * @param index
	 * @param value
	 */
	public void set(int index, int value) {
		if ((index < 0) || (index >= mSize)) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		mArray[index] = value;
	}

	/**
	 * Gets the size of the list, the number of items added to it
	 */
	public int size() {
		return mSize;
	}


}
