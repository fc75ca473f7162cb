/*
 * Keeps a table of talk groups indexed by row, where each row's entry holds the group's settings
 * and a group id derived from the row. Rows are filled by addRow from a name string. A leading '@'
 * and any '%' or '@' further in set the entry's initiate flag and group type, and dropRow clears a
 * slot without shifting the others. Lookups go by row, by fully qualified name or by group id, and
 * updateGroupTypes can later narrow enterprise groups using each entry's alert and initiate
 * settings. Nested constant classes map the int codes for group type, initiate type and call
 * cleanup to and from their names.
 */
package com.milalia.eptt.core.common;

public class GroupList extends List {

	/**
	 * Starts with 511 empty rows; addRow grows the array when a later index is used.
	 */
	public GroupList() {
		super(511);
		this.type = 1;
		this.name = "Groups";
	}

	public GroupList(int size) {
		super(size);
		this.type = 1;
		this.name = "Groups";
	}

	@Override
	public void addRow(int index, String name) {
		// getEntry returns null both for an empty slot and for an index past the end, so both
		// cases take the first branch.
		Entry oldEntry = (Entry) this.getEntry(index);
		Entry newEntry;

		if (oldEntry == null) {
			newEntry = new Entry();

			// Grows the array to exactly index + 1 slots, e.g. index 600 on a 511-slot list gives
			// 601 slots.
			if (index + 1 > this.entries.length) {
				this.expandListForIndex(index);
			}

			this.entries[index] = newEntry;

		} else {
			// A fresh Entry replaces the old one, so every setting resets to its default; only the
			// transient do-not-disturb flag is carried over, so re-adding a row keeps it.
			newEntry = new Entry();
			// Ensure that the old pointer is replaced
			this.entries[index] = newEntry;
			newEntry.dndOn = oldEntry.dndOn;
		}

		// Group ids are offset by 3 from the row index
		newEntry.id = index + 3;
		// name must be non-empty, since charAt(0) throws on an empty string. A leading '@' marks a
		// group this user cannot initiate on and is stripped from the stored name.
		if (name.charAt(0) == '@') {
			newEntry.canInitiate = false;
			newEntry.name = name.substring(1);
		} else {
			newEntry.name = name;
		}
		// The markers are searched in the original name and count only past the first character,
		// so a leading '@' alone never sets PERSONAL: "ops%alice" gives MEMBER, "ops@bob" gives
		// PERSONAL, and "@ops" keeps the default ENTERPRISE. '%' is checked first, so a name
		// holding both is MEMBER.
		if (name.indexOf(GroupList.Entry.typeSymbol[1]) > 0) {
			newEntry.groupType = 1; //Grouptype MEMBER
		} else if (name.indexOf(GroupList.Entry.typeSymbol[0]) > 0) {
			newEntry.groupType = 0; //Grouptype PERSONAL
		} else if (newEntry.initiateType == 3) {
			newEntry.groupType = 3; //GroupType BROADCAST
		}
		// Marks the list as changed; dropRow does the same.
		this.dirtyState = List.DirtyState.DIRTY;
	}

	@SuppressWarnings("CloneDoesntCallSuperClone")
	@Override
	public GroupList clone() {
		// The copy keeps the same row count, and copyData clones each entry so the two lists share
		// no entry objects.
		GroupList newList = new GroupList(this.entries.length);
		newList.copyData(this);
		return newList;
	}

	@Override
	public void dropRow(int index) {
		// Out-of-range indexes are ignored and leave the dirty state unchanged; the slot is nulled
		// rather than removed so other rows keep their indexes and ids.
		if (index < 0 || index >= this.entries.length)
			return;
		this.entries[index] = null;
		this.dirtyState = List.DirtyState.DIRTY;
	}

	@Override
	public Entry getEntry(int index) {
		return (GroupList.Entry) super.getEntry(index);
	}

	@Override
	public Entry getEntry(String name) {
		// An unknown name gives index -1, which getEntry(int) turns into null. Matching uses the
		// stored name, which keeps any '%' or '@' owner suffix.
		return (GroupList.Entry) this.getEntry(this.getIndexOfEntry(name));
	}

	public Entry getEntryByGid(int gid) {
		// Linear scan returning the first entry whose id matches; unlike getIndexOfEntry(int) it
		// does not reject zero or negative ids, and it returns null when nothing matches.
		for (int i = 0; i < this.entries.length; i++) {
			if (this.entries[i] != null) {
				if (this.entries[i].id == gid) {
					return (Entry) this.entries[i];
				}
			}
		}
		return null;
	}

	@Override
	public GroupListIterator iterator() {
		return new GroupListIterator(this.entries);
	}

	// Refines enterprise groups into surveillance or dispatch groups
	public void updateGroupTypes() {
		// Only ENTERPRISE entries change: alertGroupMembers false makes SURVEILLANCE, otherwise
		// initiateType ANYONE makes DISPATCH, and anything else stays ENTERPRISE. A second run
		// changes nothing more.
		for (int i = 0; i < this.entries.length; i++) {
			Entry gListEntry = (Entry) this.entries[i];
			if (gListEntry != null && gListEntry.groupType == GroupType.ENTERPRISE) {
				if (gListEntry.alertGroupMembers != true) {
					gListEntry.groupType = GroupType.SURVEILLANCE;
				} else if (gListEntry.initiateType == InitiateType.ANYONE) {
					gListEntry.groupType = GroupType.DISPATCH;
				}
			}
		}
	}

	public static class Entry extends List.Entry {
		/**
		 * Index 0 marks a personal group's owner and index 1 a member group's owner; addRow,
		 * getName and getOwner all rely on these positions.
		 */
		protected static final String[] typeSymbol = { "@", "%", "" };

		public int version = 0;
		public String name = null;
		public int groupType = GroupType.ENTERPRISE;
		public String description = null;
		public int priority = 0;

		public int initiateType = InitiateType.MEMBER;
		public boolean canInitiate = true;
		public boolean joinCallInProgress = true;
		public boolean editorOption = true;
		public boolean visibilityOption = true;
		public boolean alertGroupMembers = true;
		public int cleanupCallCondition = CleanupCallCondition.WITH_ONE_OR_LESS_MEMBER;

		public int floorTakenDuration = 30;
		public int callIdleTimeout = 30;

		public MessageTemplate[] messageTemplates = null;

		// transient
		public transient boolean dndOn = false;
		public transient int presence = 0;

		@Override
		public Entry clone() {
			// Copies every field, including the transient dndOn and presence. It gives the copy
			// its own templates array whose elements are each cloned, so editing the copy's array
			// leaves this entry's untouched.
			Entry fromEntry = this;
			Entry newEntry = new Entry();

			newEntry.id = fromEntry.id;
			newEntry.dId = fromEntry.dId;
			newEntry.version = fromEntry.version;
			newEntry.name = (fromEntry.name == null ? null : new String(
				fromEntry.name));
			newEntry.groupType = fromEntry.groupType;
			newEntry.description = (fromEntry.description == null ? null
				: new String(fromEntry.description));
			newEntry.priority = fromEntry.priority;

			newEntry.initiateType = fromEntry.initiateType;
			newEntry.canInitiate = fromEntry.canInitiate;
			newEntry.joinCallInProgress = fromEntry.joinCallInProgress;
			newEntry.editorOption = fromEntry.editorOption;
			newEntry.visibilityOption = fromEntry.visibilityOption;
			newEntry.alertGroupMembers = fromEntry.alertGroupMembers;
			newEntry.cleanupCallCondition = fromEntry.cleanupCallCondition;

			newEntry.floorTakenDuration = fromEntry.floorTakenDuration;
			newEntry.callIdleTimeout = fromEntry.callIdleTimeout;

			newEntry.dndOn = fromEntry.dndOn;
			newEntry.presence = fromEntry.presence;

			if (fromEntry.messageTemplates != null) {
				int numTemplates = fromEntry.messageTemplates.length;
				newEntry.messageTemplates = new MessageTemplate[numTemplates];
				for (int i = 0; i < numTemplates; i++) {
					newEntry.messageTemplates[i] = fromEntry.messageTemplates[i]
						.clone();
				}
			} else {
				newEntry.messageTemplates = null;
			}

			return newEntry;
		}

		public String getFormattedGroupTypeStr() {
			// DISPATCH, SURVEILLANCE and any unknown code all fall through to "Enterprise Group";
			// the member label embeds getOwner(), e.g. "Member Group (owner: alice)".
			return this.groupType == GroupType.PERSONAL ? "Personal Group"
				: this.groupType == GroupType.MEMBER ? "Member Group (owner: "
				+ this.getOwner() + ")" : this.groupType == GroupType.BROADCAST ? "Broadcast Group"
				: "Enterprise Group";
		}

		@Override
		public String getFullyQualifiedName() {
			return this.name;
		}

		public String getName() {
			// Cuts the name at the first '%', or failing that the first '@', when it sits past
			// position 0: "ops%alice" gives "ops". name must not be null.
			int offset = this.name.indexOf(typeSymbol[1]);
			if (offset < 0)
				offset = this.name.indexOf(typeSymbol[0]);
			if (offset > 0)
				return this.name.substring(0, offset);
			return this.name;
		}

		public String getOwner() {
			// Returns the text after the same marker getName cuts at, e.g. "alice" for
			// "ops%alice", or an empty string when no marker sits past position 0.
			int offset = this.name.indexOf(typeSymbol[1]);
			if (offset < 0)
				offset = this.name.indexOf(typeSymbol[0]);
			if (offset > 0)
				return this.name.substring(offset + 1);
			return "";
		}

		@Override
		public int getPresence() {
			return this.presence;
		}

		@Override
		public boolean isDndOn() {
			return this.dndOn;
		}

		@Override
		public void setDndOn(boolean dndOn) {
			this.dndOn = dndOn;
		}
	}

	public static final class GroupListIterator extends List.ListIterator {
		GroupListIterator(List.Entry[] ent) {
			super(ent);
		}

		@Override
		public final Entry next() {
			// Returns null once no non-null slot remains, as the base iterator does.
			return (GroupList.Entry) super.next();
		}

	}

	public static final class GroupType {

		public static final int PERSONAL = 0;
		public static final int MEMBER = 1;
		public static final int ENTERPRISE = 2;
		public static final int BROADCAST = 3;
		public static final int DISPATCH = 4;
		public static final int SURVEILLANCE = 5;

		/**
		 * Codes outside 0 to 5 give "UNKNOWN".
		 */
		public static String getName(int value) {

			String name;

			switch (value) {
				case PERSONAL:
					name = "PERSONAL";
					break;
				case MEMBER:
					name = "MEMBER";
					break;
				case ENTERPRISE:
					name = "ENTERPRISE";
					break;
				case BROADCAST:
					name = "BROADCAST";
					break;
				case DISPATCH:
					name = "DISPATCH";
					break;
				case SURVEILLANCE:
					name = "SURVEILLANCE";
					break;
				default:
					name = "UNKNOWN";
			}
			return name;
		}

		/**
		 * Inverse of getName: an unrecognised string gives -1, and a null string throws
		 * NullPointerException because it is switched on.
		 */
		public static int parseString(String s) {

			int value;

			switch (s) {
				case "PERSONAL":
					value = PERSONAL;
					break;
				case "MEMBER":
					value = MEMBER;
					break;
				case "ENTERPRISE":
					value = ENTERPRISE;
					break;
				case "BROADCAST":
					value = BROADCAST;
					break;
				case "DISPATCH":
					value = DISPATCH;
					break;
				case "SURVEILLANCE":
					value = SURVEILLANCE;
					break;
				default:
					value = -1;
			}
			return value;
		}

	}

	public static final class InitiateType {

		public static final int OWNER = 0;
		public static final int MEMBER = 1;
		public static final int ANYONE = 2;
		public static final int BROADCAST = 3;

		/**
		 * Codes outside 0 to 3 give "UNKNOWN".
		 */
		public static String getName(int value) {

			String name;

			switch (value) {
				case OWNER:
					name = "OWNER";
					break;
				case MEMBER:
					name = "MEMBER";
					break;
				case ANYONE:
					name = "ANYONE";
					break;
				case BROADCAST:
					name = "BROADCAST";
					break;
				default:
					name = "UNKNOWN";
			}
			return name;
		}

		/**
		 * Unrecognised strings give -1; null throws as with GroupType.parseString.
		 */
		public static int parseString(String s) {

			int value;

			switch (s) {
				case "OWNER":
					value = OWNER;
					break;
				case "MEMBER":
					value = MEMBER;
					break;
				case "ANYONE":
					value = ANYONE;
					break;
				case "BROADCAST":
					value = BROADCAST;
					break;
				default:
					value = -1;
			}
			return value;
		}
	}

	public static final class CleanupCallCondition {

		public static final int WITHOUT_INITIATOR = 0;
		public static final int WITH_ONE_OR_LESS_MEMBER = 1;
		public static final int WITH_ZERO_MEMBERS = 2;

		/**
		 * Codes outside 0 to 2 give "UNKNOWN".
		 */
		public static String getName(int value) {

			String name;

			switch (value) {
				case WITHOUT_INITIATOR:
					name = "WITHOUT_INITIATOR";
					break;
				case WITH_ONE_OR_LESS_MEMBER:
					name = "WITH_ONE_OR_LESS_MEMBER";
					break;
				case WITH_ZERO_MEMBERS:
					name = "WITH_ZERO_MEMBERS";
					break;
				default:
					name = "UNKNOWN";
			}
			return name;
		}

		/**
		 * Unrecognised strings give -1; null throws NullPointerException.
		 */
		public static int parseString(String s) {

			int value;

			switch (s) {
				case "WITHOUT_INITIATOR":
					value = WITHOUT_INITIATOR;
					break;
				case "WITH_ONE_OR_LESS_MEMBER":
					value = WITH_ONE_OR_LESS_MEMBER;
					break;
				case "WITH_ZERO_MEMBERS":
					value = WITH_ZERO_MEMBERS;
					break;
				default:
					value = -1;
			}

			return value;
		}

	}
}
