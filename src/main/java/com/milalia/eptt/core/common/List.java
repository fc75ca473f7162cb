/*
 * Base for row-indexed lists whose slots may be empty. Subclasses decide through addRow and
 * dropRow how a row is built from a string and how it is cleared. Lookups by index, id or fully
 * qualified name scan the array and return null or -1 when nothing matches, and these lookups
 * synchronize on the list. Iterators skip empty slots. dirtyState starts as DIRTY, and the
 * subclasses set it back to DIRTY on each edit.
 */
package com.milalia.eptt.core.common;

import com.milalia.eptt.core.platform.Debug;

import java.util.Iterator;

public abstract class List {

	public int type = 0;
	public int version = 0;
	public String name = null;
	public Entry[] entries;
	public transient int dirtyState = DirtyState.DIRTY;

	// PUBLIC ABSTRACT METHODS -------------------------
	public abstract void addRow(int index, String row);

	public abstract void dropRow(int index);

	// PUBLIC METHODS -------------------------

	public List(int size) {
		// All size slots start empty; a size of zero gives a list that addRow grows on first use.
		this.entries = new Entry[size];

		for (int i = 0; i < size; i++) {
			this.entries[i] = null;
		}
	}

	@Override
	public abstract List clone();

	/**
	 * Replaces this list's array with one of the same length and clones each non-null entry, so
	 * the two lists share no entry objects.
	 */
	protected void copyData(List fromList) {
		int i;

		this.type = fromList.type;
		this.version = fromList.version;
		this.name = (fromList.name == null ? null : new String(fromList.name));
		this.dirtyState = fromList.dirtyState;

		this.entries = new Entry[fromList.entries.length];
		for (i = 0; i < fromList.entries.length; i++) {
			if (fromList.entries[i] != null) {
				this.entries[i] = fromList.entries[i].clone();
			} else {
				this.entries[i] = null;
			}
		}
	}

	protected void expandListForIndex(int index) {
		int i;

		Debug.debug3(Debug.DEBUG, "LIST: Expand entries from ", this.entries.length,
			" to ", index + 1);

		// The new length is exactly index + 1, so appending one row past the end reallocates and
		// copies on every call.
		Entry[] newEntries = new Entry[index + 1];
		for (i = 0; i < this.entries.length; i++) {
			newEntries[i] = this.entries[i];
		}
		this.entries = newEntries;
	}

	public synchronized Entry getEntry(int index) {
		if (index < 0 || index >= this.entries.length) {
			return null;
		}
		return this.entries[index];
	}

	public synchronized Entry getEntry(String name) {
		int index = this.getIndexOfEntry(name);
		if (index >= 0) {
			return this.getEntry(index);
		}
		return null;
	}

	public synchronized int getEntryCount() {
		int numExisting = 0;
		for (int i = 0; i < this.entries.length; i++) {
			if (this.entries[i] != null) {
				numExisting++;
			}
		}
		return numExisting;
	}

	public String getFullyQualifiedName(Entry listEntry) {
		if (listEntry == null) {
			Debug.debug0(Debug.WARN, "List.getFullyQualifiedName: null");
			return null;
		}
		return listEntry.getFullyQualifiedName();
	}

	public synchronized int getIndexOfEntry(int id) {
		// Ids of zero or below count as absent and give -1 without scanning.
		if (id <= 0)
			return -1;
		for (int i = 0; i < this.entries.length; i++) {
			if (this.entries[i] != null) {
				if (this.entries[i].id == id) {
					return i;
				}
			}
		}
		return -1;
	}

	public synchronized int getIndexOfEntry(String name) {
		if (name == null)
			return -1;
		for (int i = 0; i < this.entries.length; i++) {
			if (this.entries[i] != null) {
				// Compares through getFullyQualifiedName, so each subclass chooses the matched
				// field; when names repeat, the lowest matching slot wins.
				if (name.equals(this.getFullyQualifiedName(this.entries[i]))) {
					return i;
				}
			}
		}
		return -1;
	}

	public abstract ListIterator iterator();

	// PUBLIC TYPES -------------------------

	public static class ListIterator implements Iterator {

		/**
		 * Holds the array given at creation, so an iterator does not see rows placed after an
		 * expansion replaces the list's array.
		 */
		private Entry[] entries;
		private int nextIndex = 0;

		ListIterator(Entry[] ent) {
			this.entries = ent;
		}

		@Override
		public boolean hasNext() {
			// Looks ahead without moving nextIndex, so repeated calls are harmless.
			int testIndex = this.nextIndex;
			while (testIndex < this.entries.length) {
				if (this.entries[testIndex] != null)
					return true;
				testIndex++;
			}
			return false;
		}

		@Override
		public Entry next() {
			Entry result = null;

			// Skips empty slots and returns null, not an exception, once the array is exhausted.
			while (result == null) {
				if (this.nextIndex >= this.entries.length) {
					break;
				}
				result = this.entries[this.nextIndex];
				this.nextIndex++;
			}

			return result;
		}

		@Override
		public void remove() {
		}
	}

	public abstract static class Entry {

		public int id;
		public int dId;

		@Override
		public abstract Entry clone();

		public abstract String getFullyQualifiedName();

		public abstract int getPresence();

		public boolean isDndOn() {
			return false;
		}

		public void setDndOn(boolean dndOn) {
		}
	}

	public static final class DirtyState {

		public static final int CLEAN = 0;
		public static final int DIRTY = 1;
		public static final int SYNC_FAIL = 2;

		public static String getName(int value) {

			String name;

			switch (value) {
				case CLEAN:
					name = "CLEAN";
					break;
				case DIRTY:
					name = "DIRTY";
					break;
				case SYNC_FAIL:
					name = "SYNC_FAIL";
					break;
				default:
					name = "UNKNOWN";
			}
			return name;
		}

	}

	public static final class UnpackStatus {

		public static final int SUCCESS = 0;
		public static final int ERROR_CORRUPT = 1;

	}
}
