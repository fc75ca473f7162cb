/*
 * Exposes the names of a call's participants as list data. setList stores the participant array
 * and rebuilds a list of name entries, then tells every registered data-set observer. Count, item
 * and position lookups read the rebuilt entries under the object's lock, and getView returns null,
 * so only data is supplied here. SuperParticipant wraps a participant with a talking flag.
 */
package com.quatelin.mdcclient.external.ptt.eschat;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.quatelin.mdcclient.debug.RMLogger;
import com.milalia.eptt.core.common.Participant;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

public class InCallListAdapter implements ListAdapter {

	/**
	 * Array as last passed to setList; null gives an empty entry list.
	 */
	private SuperParticipant[] m_List = null;
	private Vector<DataSetObserver> m_DataSetObservers;
	private LinkedList<Entry> m_Entries;
	
	public InCallListAdapter(SuperParticipant[] newList) {
		m_DataSetObservers = new Vector<DataSetObserver>();
		setList(newList);
	}
	
	public boolean areAllItemsEnabled() {
		return true;
	}

	/**
	 * Rebuilds the entries from scratch, one per array slot: a null slot or a wrapper without a
	 * participant becomes "Pending..."; e.g. [A, null] gives "A" and "Pending...". Observers are
	 * notified while the lock is still held.
	 */
	private synchronized void buildEntries () {
		Iterator<DataSetObserver> itr;
		m_Entries = new LinkedList<Entry>();
		if (null != m_List) {
			for (SuperParticipant p : m_List) {
				Participant participent = null;
				final Entry entry = new Entry();
				if (null != p) {
					participent = p.getParticipant();
				}
				if (null != participent) {
					entry.m_Name = participent.name;
				} 
				else {
					if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0) {
						RMLogger.getInstance().log(this, "Fail buildEntries: SuperParticipant: " + p, RMLogger.DEBUG_CAT_INFO);
					}
					entry.m_Name = "Pending...";
				}
				m_Entries.add(entry);
			}
		}
		itr = m_DataSetObservers.iterator();
		while (itr.hasNext()) {
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0) { 
				RMLogger.getInstance().log(this, "Notify observer", RMLogger.DEBUG_CAT_INFO);
			}
			itr.next().onChanged();
		}
	}
	
	public boolean isEnabled(int position) {
		return true;
	}

	public synchronized int getCount() {
		return (null == m_Entries) ? 0 : m_Entries.size();
	}

	public synchronized Object getItem(int position) {
		// The position is used directly as the list index.
		return (null == m_Entries) ? null : m_Entries.get(position);
	}

	public long getItemId(int position) {
		// Ids are positions, so they shift when the list is rebuilt, in line with hasStableIds
		// returning false.
		return position;
	}

	public int getItemViewType(int position) {
		return 1; //one type (no separators)
	}

	public SuperParticipant[] getList() {
		return m_List;
	}

	/**
	 * Returns the index of the first entry whose name equals callName, or -1; "Pending..."
	 * placeholders can match too.
	 */
	public synchronized int getPosition(String callName) {
		final Iterator<Entry> iter = m_Entries.iterator();
		int i = 0;
		while (iter.hasNext()) {
			final Entry entry = iter.next();
			if (entry.m_Name.equals(callName))
				return i;
			i++;
		}
		return -1;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// No views are built here.
		return null;
	}

	public int getViewTypeCount() {
		return 1;	//no separators
	}

	public boolean hasStableIds() {
		return false;
	}

	public synchronized boolean isEmpty() {
		return (null == m_Entries) || m_Entries.size() == 0;
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		m_DataSetObservers.add(observer);
	}

	public void setList(SuperParticipant[] newList) {
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0) {
			RMLogger.getInstance().log(this, "setList: " + ((null != newList) ? newList.length : "(null)") + " particiapnts", RMLogger.DEBUG_CAT_INFO);
		}
		m_List = newList;
		buildEntries();
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		m_DataSetObservers.remove(observer);
	}

	private static final class Entry {
		public String m_Name;
	}
	
	// augment the Participant with talking status
	public static class SuperParticipant {
		private Participant m_Participant;
		private boolean m_Talking = false;
		
		public SuperParticipant(Participant p) {
			m_Participant = p;
		}
		
		public Participant getParticipant() {
			return m_Participant;
		}
		
		public boolean isTalking() {
			return m_Talking;
		}

		/**
		 * buildEntries ignores this flag, so changing it neither alters entries nor notifies
		 * observers.
		 */
		public void setTalking(boolean b) {
			m_Talking = b;
		}
	}
}
