/*
 * Static helpers for group names, numbers and debug output. parseName splits a raw group name into
 * an EntryInfo holding display name, owner and group type, getHumanizedGroupName keeps just the
 * display name, and EntryInfo.getFullName rebuilds a name from those parts. printList and
 * printListEntry write lists and entries to the Debug log.
 */
package com.milalia.eptt.jcommon.lists;

import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.platform.Debug;

public class ListHelper {
	/**
	 * False for null, for fewer than three characters, and when the first three are "000"; e.g.
	 * "0001234" is rejected and "1234" accepted.
	 */
	public static final boolean isValidNumber(String number) {
		return number != null &&
				number.length() > 2 &&
				!number.substring(0, 3).equals("000");
	}

	public static String getHumanizedGroupName(String name) {
		String ret;
		EntryInfo info = parseName(name);

		if (info != null && info.name != null)
			ret = info.name;
		else
			ret = name;

		return ret;
	}

	public static EntryInfo parseName(String name) {
		EntryInfo entry = new ListHelper.EntryInfo();

		parseEntryInfo(entry, name);

		return entry;
	}

	public static void printList(List list) {
		if (list != null) {
			int id = list.type;

			if (list instanceof GroupMemberList) {
				id = ((GroupMemberList)list).id;
			}

			Debug.debug6(Debug.DEBUG, "LIH List ", list.name, " (", list.type, ":", id, ")");

			int index = 0;

			List.ListIterator itr = list.iterator();

			while (itr.hasNext()) {
				List.Entry entry = itr.next();

				Debug.debug5(Debug.DEBUG, "LIH List:  E", index, ": ", list.getFullyQualifiedName(entry), ": ", entry.getPresence());

				++index;
			}
		}
	}

	public static void printListEntry(List.Entry entry) {
		if (entry != null) {
			Debug.debug7(Debug.DEBUG, "LIH Entry: ", entry.getFullyQualifiedName(), ": ", new StringBuilder(String.valueOf(entry.id)).append(": ").append(entry.dId).toString(), ": ", entry.isDndOn(), ": ", entry.getPresence());
		}
	}

	/**
	 * Checks '%' first, then '@', then ':', each only when found past index 0, so "%x" has no
	 * separator and becomes the whole name. "Team%alice" gives MEMBER, name "Team", owner "alice";
	 * "Ops@bob" gives PERSONAL; "Sales:3" keeps the constructor's ENTERPRISE type with name
	 * "Sales" and no owner. Null or empty input sets only the name, to "".
	 */
	private static void parseEntryInfo(EntryInfo entry, String name) {
		if (name != null && name.length() != 0) {
			int separator = name.indexOf('%');

			if (separator > 0) {
				entry.groupType = GroupList.GroupType.MEMBER;
				entry.name = name.substring(0, separator);
				entry.owner = name.substring(separator + 1);
			} else {
				separator = name.indexOf('@');

				if (separator > 0) {
					entry.groupType = GroupList.GroupType.PERSONAL;
					entry.name = name.substring(0, separator);
					entry.owner = name.substring(separator + 1);
				} else {
					separator = name.indexOf(':');

					if (separator > 0) {
						entry.name = name.substring(0, separator);
					} else {
						entry.name = name;
					}
				}
			}
		} else {
			entry.name = "";
		}
	}

	public static class EntryInfo {
		private static final String[] typeSymbol = {"@", "%", ""};
		public int groupType;
		public String name;
		public String owner;

		public EntryInfo() {
			groupType = GroupList.GroupType.ENTERPRISE;

			owner = null;
		}

		/**
		 * Concatenates name, the typeSymbol entry for groupType and the owner (empty when null);
		 * groupType must not be negative, and values above 2 use the last, empty, symbol.
		 */
		public String getFullName() {
			int groupTypeIndex = groupType;

			String fullname = name;

			if (groupTypeIndex > 2) {
				groupTypeIndex = 2;
			}

			String ownerText = "";

			if (owner != null) {
				ownerText = owner;
			}

			return new StringBuilder(String.valueOf(fullname)).append(typeSymbol[groupTypeIndex]).append(ownerText).toString();
		}

		/**
		 * Any groupType other than PERSONAL or MEMBER reads as an enterprise group; a MEMBER with
		 * no owner prints "owner: null".
		 */
		public String getFormattedGroupTypeStr() {
			String type = "Enterprise Group";

			if (groupType == GroupList.GroupType.PERSONAL) {
				type = "Personal Group";
			} else if (groupType == GroupList.GroupType.MEMBER) {
				type = "Member Group (owner: " + owner + ")";
			}

			return type;
		}
	}
}
