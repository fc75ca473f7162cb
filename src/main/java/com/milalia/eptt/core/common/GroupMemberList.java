/*
 * Holds a group's members by row index and builds each member entry from a colon-separated name
 * string. addRow places a fresh entry at the row and grows the array when needed. It sets the
 * entry id to the row index and parses the username, first and last name and phone number from the
 * string. The list's own id field is carried over by clone, and lookups by name match the
 * username.
 */
package com.milalia.eptt.core.common;

public class GroupMemberList extends List {

	/**
	 * Copied by clone alongside the rows.
	 */
	public int id = 0;

	public GroupMemberList() {
		super(255);
		this.type = 3;
		this.name = "Group Member List";
	}

	public GroupMemberList(int size) {
		super(size);
		this.type = 3;
		this.name = "Group Member List";
	}

	private static void parseEntryInfo(Entry newEntry, String name) {
		// Null or empty input yields an empty username and leaves the other fields null.
		if (name == null || name.length() == 0) {
			newEntry.username = "";
			return;
		}

		// Splits "user:first:last:phone" left to right: "u1:F:L:555:9" gives username "u1", first
		// "F", last "L" and phone "555:9", since the phone keeps any further colons. With fewer
		// colons the later fields stay null, and a colon at position 0 keeps the whole string as
		// the username.
		int colonOffset = name.indexOf(':');
		if (colonOffset > 0) {
			newEntry.username = name.substring(0, colonOffset);
			String subName = name.substring(colonOffset + 1);

			colonOffset = subName.indexOf(':');
			if (colonOffset >= 0) {

				// An empty field between two colons becomes an empty string rather than null.
				if (colonOffset == 0) {
					newEntry.firstName = "";
				} else {
					newEntry.firstName = subName.substring(0, colonOffset);
				}
				subName = subName.substring(colonOffset + 1);

				colonOffset = subName.indexOf(':');
				if (colonOffset >= 0) {
					if (colonOffset == 0) {
						newEntry.lastName = "";
					} else {
						newEntry.lastName = subName.substring(0, colonOffset);
					}
					newEntry.phoneNumber = subName.substring(colonOffset + 1);
				}
			}
		} else {
			newEntry.username = name;
		}
	}

	@Override
	public void addRow(int index, String name) {
		Entry newEntry;

		// Both branches install a fresh Entry, so re-adding a row discards every earlier field,
		// including presence; only the array growth differs.
		if (this.getEntry(index) == null) {
			newEntry = new Entry();

			if (index + 1 > this.entries.length) {
				this.expandListForIndex(index);
			}

			this.entries[index] = newEntry;
		} else {
			newEntry = new Entry();
			this.entries[index] = newEntry;
		}

		// Member ids equal the row index, with none of the +3 offset that group ids use.
		newEntry.id = index;

		parseEntryInfo(newEntry, name);

		this.dirtyState = List.DirtyState.DIRTY;
	}

	@SuppressWarnings("CloneDoesntCallSuperClone")
	@Override
	public GroupMemberList clone() {
		// Same row count and cloned entries as the source, plus the list id.
		GroupMemberList newList = new GroupMemberList(this.entries.length);
		newList.copyData(this);

		// copy group-specific data
		newList.id = this.id;

		return newList;
	}

	@Override
	public void dropRow(int index) {
		if (index < 0 || index >= this.entries.length)
			return;
		this.entries[index] = null;
		this.dirtyState = List.DirtyState.DIRTY;
	}

	@Override
	public Entry getEntry(int index) {
		return (GroupMemberList.Entry) super.getEntry(index);
	}

	@Override
	public Entry getEntry(String name) {
		// Matches on username; an unknown name gives index -1 and thus null.
		return (GroupMemberList.Entry) this.getEntry(this.getIndexOfEntry(name));
	}

	@Override
	public GroupMemberListIterator iterator() {
		return new GroupMemberListIterator(this.entries);
	}

	public static class Entry extends List.Entry {
		public String username = null;
		public String firstName = null;
		public String lastName = null;
		public String phoneNumber = null;
		public String emailAddress = null;

		public boolean isReceiver = true;
		public boolean canInitiate = true;

		public int talkerPrioirty = 0;

		// transient
		public transient int presence = 0;

		@Override
		public Entry clone() {
			// Copies every field, including the transient presence.
			Entry newEntry = new Entry();

			newEntry.id = this.id;
			newEntry.dId = this.dId;
			newEntry.username = (this.username == null ? null : new String(
				this.username));
			newEntry.firstName = (this.firstName == null ? null : new String(
				this.firstName));
			newEntry.lastName = (this.lastName == null ? null : new String(
				this.lastName));
			newEntry.phoneNumber = (this.phoneNumber == null ? null : new String(
				this.phoneNumber));
			newEntry.emailAddress = (this.emailAddress == null ? null : new String(
				this.emailAddress));

			newEntry.isReceiver = this.isReceiver;
			newEntry.canInitiate = this.canInitiate;

			newEntry.talkerPrioirty = this.talkerPrioirty;

			newEntry.presence = this.presence;

			return newEntry;
		}

		@Override
		public String getFullyQualifiedName() {
			return this.username;
		}

		@Override
		public int getPresence() {
			return this.presence;
		}
	}

	public static final class GroupMemberListIterator extends List.ListIterator {
		GroupMemberListIterator(List.Entry[] ent) {
			super(ent);
		}

		@Override
		public final Entry next() {
			return (GroupMemberList.Entry) super.next();
		}

	}
}
