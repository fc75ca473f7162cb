package com.quatelin.mdcclient.ui;

import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.ui.components.renderers.listcell.ManifestListItemRenderer;
import com.sun.lwuit.Component;
import com.sun.lwuit.List;
import com.sun.lwuit.events.FocusListener;
import com.sun.lwuit.events.SelectionListener;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Singleton wrapping the LWUIT list of active end points (the live manifest). It listens to its
 * own list's selection and focus; only visible rows (visibility state 1) can be selected.
 */
public class ManifestTable implements SelectionListener, FocusListener
{
	/**
	 * The manifest list; callers lock on it while changing its selection.
	 */
	public static class ManifestList extends List
	{
		public ManifestList(Vector items)
		{
			super(items);
		}
	}

	private static ManifestTable myInstance;
	private ManifestList m_ManifestList = null;
	private ManifestListItemRenderer m_ListItemRenderer = new ManifestListItemRenderer(true, "(default)");

	/**
	 * Private constructor creates one!
	 */
	private ManifestTable()
	{
		m_ManifestList = createManifestList();
		m_ManifestList.addFocusListener(this);
		m_ManifestList.addSelectionListener(this);
	}

	/**
	 * This is the simple Singleton getter method.
	 */
	public static ManifestTable getInstance()
	{
		if (myInstance == null)
		{
			myInstance = new ManifestTable();
		}
		return myInstance;
	}

	/**
	 * Adopts the model of the given list, carrying the current selection listeners over to it. The
	 * old selected item is restored if the new model still holds it.
	 */
	public void setList(List list)
	{
		AddressDO selectedEndpoint = null;
		if (m_ManifestList != null &&
				m_ManifestList.getModel() != null &&
				m_ManifestList.getModel().getSelectionListeners() != null &&
				m_ManifestList.getModel().getSelectionListeners().size() > 0)
		{
			for (SelectionListener listener : (Vector<SelectionListener>) m_ManifestList.getModel().getSelectionListeners())
			{
				list.addSelectionListener(listener);
			}
			selectedEndpoint = (AddressDO) m_ManifestList.getSelectedItem();
		}
		m_ManifestList.setModel(list.getModel());
		if (m_ManifestList.contains(selectedEndpoint))
		{
			m_ManifestList.setSelectedItem(selectedEndpoint);
		}
	}

	/**
	 * Finds the other stop of the same MUW: the first active endpoint with the same MUW key but a
	 * different formatted stop time. Returns -1 if there is none.
	 */
	private int findSecondLegIndex(AddressDO ad)
	{
		int muwKey = ad.getMUWkey();
		Vector v = MUW_RecordManager.getInstance().getOrderedActiveEndPoints();
		AddressDO ad2;
		for (int j = 0; j < v.size(); j++)
		{
			ad2 = (AddressDO) v.elementAt(j);
			if (ad2.getMUWkey() == muwKey)
			{
				if (!ad.getFormattedStopTime().equals(ad2.getFormattedStopTime()))
				{
					return j;
				}
			}
		}
		return -1;
	}

	/**
	 * Moves the selection to the other leg of the selected MUW, while its pick-up is neither
	 * departed nor no-showed.
	 */
	public void getSecondLeg()
	{
		AddressDO ad = getEndPointFromSelectedIndex(m_ManifestList.getSelectedIndex());
		if (ad == null)
		{
			return;
		}
		int ind = findSecondLegIndex(ad);

		if (ind >= 0)
		{
			ManifestUnitOfWorkDO muw = getSelectedMUW();
			if (muw != null && muw.getAddressOneDO().getStatus() != 2 && muw.getAddressOneDO().getStatus() != 3)
			{
				m_ManifestList.setSelectedIndex(ind, true);
			}
		}
	}

	private ManifestList createManifestList()
	{
		ManifestList manifestList = new ManifestList(getEndPointVector());
		manifestList.setRenderer(m_ListItemRenderer);
		manifestList.setOrientation(List.VERTICAL);
		manifestList.setFocus(true);
		manifestList.setHandlesInput(true);
		manifestList.setIgnoreFocusComponentWhenUnfocused(false);
		return manifestList;
	}

	/**
	 * Returns the current stop (endpoint aka address) object from the Table.
	 */
	public AddressDO getSelectedEndPt()
	{
		return getEndPointFromSelectedIndex(m_ManifestList.getSelectedIndex());
	}

	/**
	 * Returns the ManifestUnitOfWorkDO of the selected entry, or null if it cannot be found.
	 */
	public ManifestUnitOfWorkDO getSelectedMUW()
	{
		return getMUWFromSelectedIndex(m_ManifestList.getSelectedIndex());
	}

	/**
	 * The active endpoint at the row, or null if there is none.
	 */
	public AddressDO getEndPointFromSelectedIndex(int rowIndex)
	{
		Vector v = MUW_RecordManager.getInstance().getOrderedActiveEndPoints();
		if (rowIndex >= 0 && v.size() > rowIndex)
		{
			return (AddressDO) v.elementAt(rowIndex);
		}
		return null;
	}

	/**
	 * The MUW of the active endpoint at the row, or null if there is none.
	 */
	public ManifestUnitOfWorkDO getMUWFromSelectedIndex(int rowIndex)
	{
		AddressDO ad = getEndPointFromSelectedIndex(rowIndex);
		if (ad == null)
		{
			return null;
		}
		return MUW_RecordManager.getInstance().getMUW(ad.getMUWkey());
	}

	private Vector<AddressDO> getEndPointVector()
	{
		AddressDO ad;
		Vector<AddressDO> returnList = new Vector<AddressDO>();

		Vector<Object> v = MUW_RecordManager.getInstance().getOrderedActiveEndPoints();
		for (Object o : v)
		{
			ad = UsefulTools.as(AddressDO.class, o);
			if (ad != null)
			{
				returnList.add(ad);
			}
		}
		return returnList;
	}

	/**
	 * The endpoints grouped with the given one: the active endpoints that directly follow it in
	 * the manifest at the same place (same latitude/longitude, or the same address line 1 and city
	 * when no position is given), leaving out the given MUW's own endpoints.
	 */
	public Vector<AddressDO> getNearbyEndPoints(AddressDO endPoint, ManifestUnitOfWorkDO muw)
	{
		Vector v = MUW_RecordManager.getInstance().getOrderedActiveEndPoints();
		return getNearbyEndPoints(endPoint, muw, v.indexOf(endPoint));
	}

	/**
	 * As getNearbyEndPoints(AddressDO, ManifestUnitOfWorkDO), the given endpoint being at
	 * fromIndex in the active endpoints.
	 */
	public Vector<AddressDO> getNearbyEndPoints(AddressDO endPoint, ManifestUnitOfWorkDO muw, int fromIndex)
	{
		Vector<AddressDO> nearby = new Vector<AddressDO>();
		Vector v = MUW_RecordManager.getInstance().getOrderedActiveEndPoints();
		if (endPoint == null || fromIndex < 0)
		{
			return nearby;
		}
		int muwKey = muw != null ? muw.getMUWKey() : endPoint.getMUWkey();

		for (int i = fromIndex + 1; i < v.size(); i++)
		{
			AddressDO candidate = (AddressDO) v.elementAt(i);
			if (!isSamePlace(endPoint, candidate))
			{
				break;
			}
			if (candidate != endPoint && candidate.getMUWkey() != muwKey)
			{
				nearby.add(candidate);
			}
		}

		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
		{
			RMLogger.getInstance().log(this, "getNearbyEndPoints - " + nearby.size() + " endpoints grouped with " + endPoint.zString(), RMLogger.DEBUG_CAT_FLOW);
		}
		return nearby;
	}

	private static boolean isSamePlace(AddressDO a, AddressDO b)
	{
		if (a.getLatitude().length() > 0 && a.getLongitude().length() > 0)
		{
			return a.getLatitude().equals(b.getLatitude()) && a.getLongitude().equals(b.getLongitude());
		}
		return a.getAddrLine1().length() > 0
				&& a.getAddrLine1().equalsIgnoreCase(b.getAddrLine1())
				&& a.getCity().equalsIgnoreCase(b.getCity());
	}

	/**
	 * Keys of the active MUWs alike the endpoint's MUW: those in the same render state, that is,
	 * waiting for the same acceptance. The endpoint's own MUW comes first.
	 */
	public static java.util.List<Integer> getAllMUWsOfSameType(AddressDO endPoint)
	{
		java.util.List<Integer> keys = new ArrayList<Integer>();
		if (endPoint == null)
		{
			return keys;
		}
		MUW_RecordManager recordManager = MUW_RecordManager.getInstance();
		ManifestUnitOfWorkDO muw = recordManager.getMUW(endPoint.getMUWkey());
		if (muw == null)
		{
			return keys;
		}
		keys.add(muw.getMUWKey());

		Vector v = recordManager.getOrderedActiveEndPoints();
		for (int i = 0; i < v.size(); i++)
		{
			ManifestUnitOfWorkDO other = recordManager.getMUW(((AddressDO) v.elementAt(i)).getMUWkey());
			if (other != null && other.getRenderState() == muw.getRenderState() && !keys.contains(other.getMUWKey()))
			{
				keys.add(other.getMUWKey());
			}
		}
		return keys;
	}

	public int getSelectedIndex()
	{
		return m_ManifestList.getSelectedIndex();
	}

	public void setSelectedIndex(int ind)
	{
		m_ManifestList.setSelectedIndex(ind, true);
	}

	public ManifestList getManifestList()
	{
		return m_ManifestList;
	}

	public ManifestListItemRenderer getManifestListItemRenderer()
	{
		return m_ListItemRenderer;
	}

	/**
	 * Rows that are not visible cannot be selected: the selection moves on to the next visible row
	 * in the direction of travel, or back to the previous selection when there is none.
	 */
	public void selectionChanged(int oldSelected, int newSelected)
	{
		if (oldSelected == newSelected || newSelected < 0)
		{
			return;
		}
		AddressDO newSelectedEndpoint = getEndPointFromSelectedIndex(newSelected);
		if (newSelectedEndpoint == null || newSelectedEndpoint.getVisibilityState() == 1)
		{
			return;
		}

		int step = newSelected > oldSelected ? 1 : -1;
		int size = m_ManifestList.size();
		for (int i = newSelected + step; i >= 0 && i < size; i += step)
		{
			AddressDO candidate = getEndPointFromSelectedIndex(i);
			if (candidate != null && candidate.getVisibilityState() == 1)
			{
				m_ManifestList.setSelectedIndex(i, true);
				return;
			}
		}
		if (oldSelected >= 0 && oldSelected < size)
		{
			m_ManifestList.setSelectedIndex(oldSelected, true);
		}
	}

	public void focusGained(Component cmp)
	{
	}

	public void focusLost(Component cmp)
	{
		// Focus is requested back, so the manifest list stays the focused component.
		m_ManifestList.requestFocus();
	}
}
