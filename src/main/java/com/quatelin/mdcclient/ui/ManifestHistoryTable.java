package com.quatelin.mdcclient.ui;

import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.ui.components.renderers.listcell.ManifestListItemRenderer;
import com.sun.lwuit.Component;
import com.sun.lwuit.List;
import com.sun.lwuit.events.FocusListener;
import com.sun.lwuit.events.SelectionListener;

import java.util.Vector;

/**
 * Singleton wrapping the LWUIT list of history endpoints. It listens to its own list's selection
 * and focus.
 */
public class ManifestHistoryTable implements SelectionListener, FocusListener {

    private static ManifestHistoryTable myInstance;
    private List m_ManifestHistoryList = null;
    private ManifestListItemRenderer m_ListItemRenderer = new ManifestListItemRenderer(false, "(default)");

    /**
     * Private constructor creates one!
     */
    private ManifestHistoryTable() {
        m_ManifestHistoryList = createHistoryList();
        m_ManifestHistoryList.addFocusListener(this);
        m_ManifestHistoryList.addSelectionListener(this);
    }

    /**
     * This is the simple Singleton getter method.
     * @return
     */
    public static ManifestHistoryTable getInstance() {
        // Created on first call and reused afterwards.
        if (myInstance == null) {
            myInstance = new ManifestHistoryTable();
        }
        return myInstance;
    }

    /**
     * Adopts the model of the given list, carrying the current selection listeners over to it. The
     * old selected item is read before the model is replaced, and restored only if the new model
     * still holds it.
     */
    public void setList(List list) {
        AddressDO selectedEndpoint = null;
        if (m_ManifestHistoryList != null &&
                m_ManifestHistoryList.getModel() != null &&
                m_ManifestHistoryList.getModel().getSelectionListeners() != null &&
                m_ManifestHistoryList.getModel().getSelectionListeners().size() > 0) {
            for (SelectionListener listener : (Vector<SelectionListener>)m_ManifestHistoryList.getModel().getSelectionListeners()) {
                list.addSelectionListener(listener);
            }
            selectedEndpoint = (AddressDO) m_ManifestHistoryList.getSelectedItem();
        }
        m_ManifestHistoryList.setModel(list.getModel());
        if (m_ManifestHistoryList.contains(selectedEndpoint)){
            m_ManifestHistoryList.setSelectedItem(selectedEndpoint);
        }
    }

    /**
     * Finds the other stop of the same MUW: the first history endpoint with the same MUW key but a
     * different formatted stop time. Returns -1 if there is none.
     */
    private int findSecondLegIndex(AddressDO ad) {
        int muwKey = ad.getMUWkey();
        Vector v = MUW_RecordManager.getInstance().getOrderedHistoryEndPoints();
        AddressDO ad2;
        for (int j = 0; j < v.size(); j++) {
            ad2 = (AddressDO) v.elementAt(j);
            if (ad2.getMUWkey() == muwKey) {
                if (!ad.getFormattedStopTime().equals(ad2.getFormattedStopTime())) {
                    return j;
                }
            }
        }

        return -1;
    }

    public void getSecondLeg() {

        AddressDO ad = getEndPointFromSelectedIndex(m_ManifestHistoryList.getSelectedIndex());
        int ind = findSecondLegIndex(ad);

        // Moves the selection only when the other leg exists and the MUW's first address has a
        // status other than 2 or 3.
        if (ind >= 0) {
            if (getSelectedMUW().getAddressOneDO().getStatus() != 2 && getSelectedMUW().getAddressOneDO().getStatus() != 3) {
                //@fixme -- should try and select the corresponding PART 'X' button on the end of the row.
                m_ManifestHistoryList.setSelectedIndex(ind, true);
            }
        }
    }

    private List createHistoryList() {
        List manifestList = new List(getEndPointVector());
        manifestList.setRenderer(m_ListItemRenderer);
        manifestList.setOrientation(List.VERTICAL);
        // The list takes focus and handles input itself from creation.
        manifestList.setFocus(true);
        manifestList.setHandlesInput(true);
        manifestList.setIgnoreFocusComponentWhenUnfocused(false);
        return manifestList;

    }

    /**
     * Returns the current stop (endpoint aka address) object from the Table.

     * @return
     */
    public AddressDO getSelectedEndPt() {
        int selectedIndex = m_ManifestHistoryList.getSelectedIndex();
        return getEndPointFromSelectedIndex(selectedIndex);
    }

    /**
     * Returns the ManifestUnitOfWorkDO which corresponds to the
     * currently selected entry.  This may be null if there's some
     * problem looking up the ManifestUnitOfWorkDO.
     * @return
     */
    public ManifestUnitOfWorkDO getSelectedMUW() {
        int selectedIndex = m_ManifestHistoryList.getSelectedIndex();
        return getMUWFromSelectedIndex(selectedIndex);
    }

    /**
     * Provides the single point of conversion from row to address (endpoint)
     * object.  If there is no endpoint at the index, null is returned.

     * @param rowIndex
     * @return
     */
    private AddressDO getEndPointFromSelectedIndex(int rowIndex) {
        Vector v = MUW_RecordManager.getInstance().getOrderedHistoryEndPoints();
        // Indexes at or past the end of the history endpoints give null.
        if (v.size() > rowIndex) {
            return (AddressDO) v.elementAt(rowIndex);
        }
        return null;
    }

    /**
     * Provides the single point of conversion between row index and the
     * ManifestUnitOfWorkDO selected.  This may return null, if the MUW
     * is not found.
     * @param rowIndex
     * @return
     */
    private ManifestUnitOfWorkDO getMUWFromSelectedIndex(int rowIndex) {
        AddressDO ad = getEndPointFromSelectedIndex(rowIndex);
        if (ad == null) {
            return null;
        }
        return MUW_RecordManager.getInstance().getMUW(ad.getMUWkey());
    }


    /**
     * Entries for which UsefulTools.as gives null are left out, so the list model holds only
     * AddressDO items.
     */
    private Vector<AddressDO> getEndPointVector() {
        AddressDO ad;
        Vector<AddressDO> returnList = new Vector();

        Vector<Object> v = MUW_RecordManager.getInstance().getOrderedHistoryEndPoints();
        for (Object o : v) {
            ad = UsefulTools.as(AddressDO.class, o);
            if (ad != null) {
                returnList.add(ad);
            }
        }
        return returnList;
    }

    public int getSelectedIndex() {
        return m_ManifestHistoryList.getSelectedIndex();
    }

    public void setSelectedIndex(int ind) {
        m_ManifestHistoryList.setSelectedIndex(ind, true);
    }

    public List getManifestList() {
        return m_ManifestHistoryList;
    }

    public void selectionChanged(int oldSelected, int newSelected) {
        // A repeated selection of the same row is ignored.
        if (oldSelected == newSelected) {
            return;
        }

        // since history list items are selectable, don't need to do any of the grunt work
        // being done by ManifestTable

        AddressDO newSelectedEndpoint = (AddressDO) m_ManifestHistoryList.getModel().getItemAt(newSelected);

        ManifestHistoryTable.getInstance().getManifestList().getModel().indexOf(newSelectedEndpoint);


    }


    public void setRendererLayout(String layout) {
        // A new renderer is built so that the layout takes effect on the list.
        m_ListItemRenderer = new ManifestListItemRenderer(false, layout);
        m_ManifestHistoryList.setRenderer(m_ListItemRenderer);
    }

    public void focusGained(Component cmp) {
    }

    public void focusLost(Component cmp) {
        // Focus is always requested back, so the history list stays the focused component.
        m_ManifestHistoryList.requestFocus();
    }
}
