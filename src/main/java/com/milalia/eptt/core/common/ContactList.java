/*
 * Stores contacts in the slot array of a List, indexed by record id, and builds each Entry from a
 * colon-separated record string. addRow parses the string into a fresh Entry and carries over only
 * the previous entry's dndOn, while dropRow clears a slot; both set dirtyState to 1. Lookups and
 * iteration cast the base List results to ContactList.Entry.
 */
package com.milalia.eptt.core.common;

public class ContactList extends List {
	public static class Entry extends List.Entry {
		public String username = null;
		public String firstName = null;
		public String lastName = null;
		public String phoneNumber = null;
		public String emailAddress = null;
		public transient boolean dndOn = false;
		public transient int presence = 0;

		@Override
		public Entry clone() {
			Entry copy = new Entry();
			copy.id = id;
			copy.dId = dId;
			copy.username = (username == null) ? null : new String(username);
			copy.firstName = (firstName == null) ? null : new String(firstName);
			copy.lastName = (lastName == null) ? null : new String(lastName);
			copy.phoneNumber = (phoneNumber == null) ? null : new String(phoneNumber);
			copy.emailAddress = (emailAddress == null) ? null : new String(emailAddress);
			copy.dndOn = dndOn;
			copy.presence = presence;
			return copy;
		}

		@Override
		public String getFullyQualifiedName() {
			return username;
		}
		
		@Override
		public boolean isDndOn() {
			return dndOn;
		}

		@Override
		public void setDndOn(boolean dndOn) {
			this.dndOn = dndOn;
		}
		
		@Override
		public int getPresence() {
			return presence;
		}
	}

	/**
	 * next casts each item returned by the base iterator to ContactList.Entry.
	 */
	public final static class ContactListIterator extends ListIterator {
		public ContactListIterator(List.Entry[] entries) {
			super(entries);
		}

		@Override
		final public ContactList.Entry next() {
			return (ContactList.Entry)super.next();
		}
	}

	public ContactList() {
		super(895);
		type = 0;
		this.name = "Contacts";
	}

	public ContactList(int limit) {
		super(limit);
		type = 0;
		this.name = "Contacts";
	}

	/**
	 * For example, "alice:Al:Smith:555" sets all four fields, while "alice:Al" sets only username
	 * because firstName needs a second colon. "a:b:c:d:e" gives phoneNumber "d:e", and ":x" has
	 * its colon at index 0, so username becomes ":x". Null or empty input sets username to "" and
	 * leaves the other fields untouched.
	 */
	private static void parseEntryInfo(Entry entry, String entryInfo) {

		// entryInfo will look like one of the two:
		// username:first:last:phone
		// username only

		if (entryInfo == null || entryInfo.length() == 0) {
			entry.username = "";
			return;
		}

		final int idx_first_colon = entryInfo.indexOf(':');
		if (idx_first_colon > 0) {
			entry.username = entryInfo.substring(0, idx_first_colon);
			final String nextToken = entryInfo.substring(idx_first_colon + 1);

			final int idx_second_colon = nextToken.indexOf(':');
			if (idx_second_colon >= 0) {
				if (idx_second_colon == 0) {
					entry.firstName = "";
				} else {
					entry.firstName = nextToken.substring(0, idx_second_colon);
				}
				final String nextToken2 = nextToken.substring(idx_second_colon + 1);

				final int idx_third_colon = nextToken2.indexOf(':');
				if (idx_third_colon >= 0) {
					if (idx_third_colon == 0) {
						entry.lastName = "";
					} else {
						entry.lastName = nextToken2.substring(0, idx_third_colon);
					}
					entry.phoneNumber = nextToken2.substring(idx_third_colon + 1);
				}
			}
		} else {
			entry.username = entryInfo;
		}
	}

	@Override
	public Entry getEntry(int recordId) {
		return (ContactList.Entry)super.getEntry(recordId);
	}

	@Override
	public Entry getEntry(String username) {
		return getEntry(getIndexOfEntry(username));
	}

	@Override
	public void addRow(int recordId, String entryInfo) {
		// Always installs a new Entry, so fields missing from entryInfo end up null; only dndOn
		// survives from a replaced entry, and presence resets to 0.
		Entry entry = getEntry(recordId);
		Entry newEntry;
		if (entry == null) {
			newEntry = new Entry();
			// A record id at or past the array length grows the array before the slot is written.
			if (recordId + 1 > entries.length) {
				expandListForIndex(recordId);
			}
			entries[recordId] = newEntry;
		} else {
			newEntry = new Entry();
			entries[recordId] = newEntry;
			newEntry.dndOn = entry.dndOn;
		}
		newEntry.id = recordId;
		parseEntryInfo(newEntry, entryInfo);
		dirtyState = 1;
	}

	@Override
	public void dropRow(int recordId) {
		// Out-of-range ids are ignored without touching dirtyState; an in-range slot is cleared
		// and marked dirty even if it was already empty.
		if (recordId < 0 || recordId >= entries.length) {
			return;
		}
		entries[recordId] = null;
		dirtyState = 1;
	}

	@Override
	public ContactList clone() {
		ContactList copy = new ContactList(entries.length);
		copy.copyData(this);
		return copy;
	}

	@Override
	public ContactListIterator iterator() {
		return new ContactListIterator(entries);
	}
}
