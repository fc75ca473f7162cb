/*
 * Builds the name shown for contacts, group members, participants, call-history entries and recent
 * calls from a username plus optional first and last names. The format follows one process-wide
 * setting chosen through configureDisplayName. Each public getter returns "" for a null entry and
 * otherwise passes its three fields to the one private formatter. The setting starts at -1, so the
 * username is used until a recognized format is configured.
 */
package com.milalia.eptt.android.common;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.core.platform.CallHist;
import com.milalia.eptt.jcommon.Debugger;

public final class DisplayNameFactory {
	private static final String TAG = "DNF";
	
	private static int displayName = -1;
	
	public static final void configureDisplayName(final int value) {
		Debugger.i(TAG, "configureDisplayName: " + value);
		displayName = value;
	}
	
	public static final String getContactDisplayName(final ContactList.Entry entry) {
		return (entry != null)
			? getDisplayName(entry.username, entry.firstName, entry.lastName)
			: "";
	}
	
	public static final String getMemberDisplayName(final GroupMemberList.Entry entry) {
		return (entry != null)
			? getDisplayName(entry.username, entry.firstName, entry.lastName)
			: "";
	}
	
	public static final String getParticipantDisplayName(final Participant entry) {
		return (entry != null)
			? getDisplayName(entry.name, entry.firstName, entry.lastName)
			: "";
	}
	
	public static final String getCallHistoryEntryDisplayName(final CallHist.Entry entry) {
		// Only the first participant is used, so participants, firstNames and lastNames must each
		// have at least one element.
		return (entry != null)
			? getDisplayName(entry.participants[0], entry.firstNames[0], entry.lastNames[0])
			: "";
	}
	
	public static final String getRecentDisplayName(final RecentsDatabase.RecentCall entry) {
		return (entry != null)
			? getDisplayName(entry.from, entry.firstName, entry.lastName)
			: "";
	}
	
	private static final String getDisplayName(final String username, final String firstName, final String lastName) {
		String name = null;
		
		// Empty strings count as missing. In the two-name formats a single present part is used
		// alone; for example, first "Ann" with last "" under LAST_COMMA_FIRST gives "Ann". The
		// single-name formats leave name null when their part is missing.
		switch (displayName) {
		case Configuration.DISPLAY_NAME_FIRST_SPACE_LAST:
			if ((firstName != null && firstName.length() > 0) && (lastName != null && lastName.length() > 0)) {
				name = firstName + " " + lastName;
			} else if (firstName != null && firstName.length() > 0) {
				name = firstName;
			} else if (lastName != null && lastName.length() > 0) {
				name = lastName;
			}
			break;
		case Configuration.DISPLAY_NAME_LAST_COMMA_FIRST:
			if ((firstName != null && firstName.length() > 0) && (lastName != null && lastName.length() > 0)) {
				name = lastName + ", " + firstName;
			} else if (lastName != null && lastName.length() > 0) {
				name = lastName;
			} else if (firstName != null && firstName.length() > 0) {
				name = firstName;
			}
			break;
		case Configuration.DISPLAY_NAME_LAST_ONLY:
			if (lastName != null && lastName.length() > 0) {
				name = lastName;
			}
			break;
		case Configuration.DISPLAY_NAME_FIRST_ONLY:
			if (firstName != null && firstName.length() > 0) {
				name = firstName;
			}
			break;
		}
		
		// A format that produced nothing, or an unrecognized setting, falls back to the username,
		// or to "" when that is null too. For example, FIRST_ONLY with firstName null and username
		// "ann01" returns "ann01".
		if (name == null) {
			name = (username != null) ? username : "";
		}
		
		return name;
	}
}
