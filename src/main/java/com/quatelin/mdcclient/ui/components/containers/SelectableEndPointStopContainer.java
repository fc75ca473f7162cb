/*
 * Builds one row of a stop list for a single end point address: the constructor looks up the
 * address's manifest unit of work in the record manager, nests containers for the layout, fills
 * the labels from the address, the unit of work and its customer, and wires the check box to
 * changeSelection. Selection lives in m_SelectedChecked and is shown by switching the green
 * background between opaque and transparent. Rows built as not changeable get no check box and
 * ignore toggles. Callers read the outcome back through isSelected, getMUW and getEndPoint.
 */
package com.quatelin.mdcclient.ui.components.containers;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.lib.objects.CustomerDO;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.ui.components.buttons.MediumFontCheckBox;
import com.quatelin.mdcclient.ui.components.labels.MediumLabel;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Font;
import com.sun.lwuit.Image;
import com.sun.lwuit.Label;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;

import java.io.IOException;

/**
 * A selectable row showing an end point stop: its time, its stop type, its
 * address and the customer's name and phone number (or mobility).
 * If the status is 1, an apostrophe is appended to the pick/delivery type,
 * i.e. D'.
 * <br/>
 * If the MUW is a fixed pair (MUWNoPart1), then we indicate that with a 'F' in
 * the time/type column.
 * <br/>
 */
public class SelectableEndPointStopContainer extends Container {

    private MediumLabel m_StopTime = new MediumLabel("", Font.STYLE_BOLD);
    private MediumLabel m_StopType = new MediumLabel("", Font.STYLE_BOLD);
    private MediumLabel m_StopAddress = new MediumLabel("", Font.STYLE_BOLD);
    private MediumLabel m_CustomerName = new MediumLabel("", Font.STYLE_PLAIN);
    private MediumLabel m_PhoneNum = new MediumLabel("", Font.STYLE_PLAIN);
    // image to indicate the MUW has comments
    private Label m_Image = new Label("");
    private MediumFontCheckBox m_Selected = new MediumFontCheckBox("", 0);
    /**
     * Selection flag reported by isSelected and flipped by changeSelection; it starts equal to the
     * constructor's selected argument.
     */
    private boolean m_SelectedChecked = true;
    /**
     * When false, the check box is never added, changeSelection returns at once and the background
     * stays opaque.
     */
    private boolean m_Changeable;
    private AddressDO m_Address;
    private ManifestUnitOfWorkDO m_MUW;

    /**
     * The unit of work is looked up by the address's key and then used with no null check, so the
     * record manager must hold that key; endPointAddr must not be null either.
     */
    public SelectableEndPointStopContainer(MainAnchorPoint anchor,
            MUW_RecordManager recordManager,
            AddressDO endPointAddr,
            boolean selected, boolean changeable,
            Component refocus) {


        m_Address = endPointAddr;
        m_MUW = recordManager.getMUW(m_Address.getMUWkey());
        m_Selected.setSelected(selected);
        m_SelectedChecked = selected;
        m_Changeable = changeable;

        this.setLayout(new BorderLayout());

        m_Selected.setFocusable(true);

        // The row starts opaque green when selected or not changeable, and transparent otherwise.
        // changeSelection switches the background transparency between 255 and 0 to show selection.
        int bgTransparency = (selected || !m_Changeable) ? 255 : 0;
        this.getStyle().setBgTransparency(bgTransparency, false);
        this.getUnselectedStyle().setBgTransparency(bgTransparency, false);
        this.getSelectedStyle().setBgTransparency(bgTransparency, false);
        // green
        this.getStyle().setBgColor(0xFF00FF00);
        // The same green goes on the current, unselected and selected styles so the row keeps its
        // colour whichever state LWUIT paints; only transparency decides whether it shows.
        this.getUnselectedStyle().setBgColor(0xFF00FF00);
        this.getSelectedStyle().setBgColor(0xFF00FF00);

        /*
         * All the labels used within the container are made transparent
         */
        m_Image.getStyle().setBgTransparency(0, false);
        m_StopTime.getStyle().setBgTransparency(0, false);
        m_StopType.getStyle().setBgTransparency(0, false);
        m_StopAddress.getStyle().setBgTransparency(0, false);
        m_CustomerName.getStyle().setBgTransparency(0, false);
        // Long customer names end in three dots when the label is too narrow, on top of the
        // 22-character cut made below.
        m_CustomerName.setEndsWith3Points(true);
        m_PhoneNum.getStyle().setBgTransparency(0, false);
        m_Selected.getStyle().setBgTransparency(0, false);
        m_Selected.getUnselectedStyle().setBgTransparency(0, false);
        m_Selected.getSelectedStyle().setBgTransparency(0, false);
        m_Selected.getPressedStyle().setBgTransparency(0, false);

        // Inner layout: a west column with time and type side by side above the comments icon, and
        // a centre column with the address above a row of customer name and phone.
        Container centerLayout = new Container(new BorderLayout());
        Container centerLeftLayout = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        Container centerLeftLayoutSubLayout = new Container(new BoxLayout(BoxLayout.X_AXIS));
        centerLeftLayoutSubLayout.addComponent(m_StopTime);
        centerLeftLayoutSubLayout.addComponent(m_StopType);
        centerLeftLayout.addComponent(centerLeftLayoutSubLayout);
        centerLeftLayout.addComponent(m_Image);
        centerLayout.addComponent(BorderLayout.WEST, centerLeftLayout);
        Container centerRightLayout = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        Container centerRightLayoutSubLayout = new Container(new BorderLayout());
        // The check box takes the row's west slot only for changeable rows.
        if (m_Changeable) {
            this.addComponent(BorderLayout.WEST, m_Selected);
        }
        centerRightLayoutSubLayout.addComponent(BorderLayout.CENTER, m_CustomerName);
        centerRightLayoutSubLayout.addComponent(BorderLayout.EAST, m_PhoneNum);
        centerRightLayout.addComponent(m_StopAddress);
        centerRightLayout.addComponent(centerRightLayoutSubLayout);
        centerLayout.addComponent(BorderLayout.CENTER, centerRightLayout);
        this.addComponent("Center", centerLayout);

        String resource_file_name = "";

        // A non-empty comment string selects the comment icon; a null or empty one selects the
        // other resource.
        if ((m_MUW.getComments() != null)
                && (m_MUW.getComments().length() > 0)) {
            resource_file_name = "/2_action_about.png";
        } else {
            resource_file_name = "/empty.png";
        }

        // If the image cannot be loaded the label keeps no icon, the failure is only logged when
        // the warning flag is on, and construction carries on.
        try {
            m_Image.setIcon(Image.createImage(resource_file_name));
        } catch (IOException ex) {
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0L) {
                RMLogger.getInstance().log(this, "Failed to create image icon: " + resource_file_name
                        + "\n" + UsefulTools.getExceptionStackTrace(ex), RMLogger.DEBUG_CAT_WARN);
            }
        }

        m_StopTime.setText(m_Address.getFormattedStopTime());

        /*
         * Stop type identifiers by end point type:
         * 0: P (pick), 1: D (delivery), 2: B (break), 3: O (OTA), 4: I (ITA)
         * Pick and delivery get an apostrophe appended when the status is 1.
         */
        switch (m_Address.getEndPointType()) {
            case 0:
                if (m_Address.getStatus() == 1) {
                    m_StopType.setText("P'");
                } else {
                    m_StopType.setText("P");
                }
                break;
            case 1:
                if (m_Address.getStatus() == 1) {
                    m_StopType.setText("D'");
                } else {
                    m_StopType.setText("D");
                }
                break;
            case 2:
                m_StopType.setText("B");
                break;
            case 3:
                m_StopType.setText("O");
                break;
            case 4:
                m_StopType.setText("I");
                break;
            default:
                m_StopType.setText("?");
                break;
        }

        // City suffix reused below: city Dayton gives ", Dayton", an empty city gives an empty
        // string.
        String addrTmp = (m_Address.getCity().length() > 0
                ? ", " + m_Address.getCity() : "");

        // Address text by case: address line only, or both present, shows the address line plus
        // city suffix; common name only shows the name without the city; if both are empty the
        // label stays blank.
        if ((m_Address.getAddrLine1().length() > 0)
                && (m_Address.getCommonName().length() <= 0)) {
            m_StopAddress.setText(m_Address.getAddrLine1() + addrTmp);
        } else if ((m_Address.getCommonName().length() > 0)
                && (m_Address.getAddrLine1().length() <= 0)) {
            m_StopAddress.setText(m_Address.getCommonName());
            // These checks run in order route, run, break, and a later match overwrites an earlier
            // one, so "Route to break" ends as B; only lowercase or capitalised forms match, not
            // "ROUTE".
            if ((0 <= m_Address.getCommonName().indexOf("route")) || (0 <= m_Address.getCommonName().indexOf("Route"))) {
                m_StopType.setText("G");
            }
            if ((0 <= m_Address.getCommonName().indexOf("run")) || (0 <= m_Address.getCommonName().indexOf("Run"))) {
                m_StopType.setText("R");
            }
            if ((0 <= m_Address.getCommonName().indexOf("break")) || (0 <= m_Address.getCommonName().indexOf("Break"))) {
                m_StopType.setText("B");
            }
        } else if ((m_Address.getCommonName().length() > 0)
                && (m_Address.getAddrLine1().length() > 0)) {
            m_StopAddress.setText(m_Address.getAddrLine1() + addrTmp);
        }

        {
            // A null customer leaves the name and phone labels empty.
            CustomerDO cust = m_MUW.getCustomerDO();

            if (null != cust) {
                /*
                 * Customer name, truncate to 22 characters, display 3 dots when
                 * more than 22.
                 */
                if (cust.getName().length() > 22) {
                    // Example: a 30-character name shows its first 22 characters plus "...", 25
                    // characters in all; a name of exactly 22 shows whole.
                    m_CustomerName.setText(cust.getName().substring(0, 22) + "...");
                } else {
                    m_CustomerName.setText(cust.getName());
                }

                // Phone number wins over mobility; a mobility of 9 or more characters shows its
                // first 7 plus "...", while one of exactly 8 shows whole.
                if (cust.getFormattedPhoneNum().length() > 0) {
                    m_PhoneNum.setText(cust.getFormattedPhoneNum());
                } else if (cust.getMobility().length() > 8) {
                    m_PhoneNum.setText( cust.getMobility().substring(0,7) + "..." );
                } else if (cust.getMobility().length() > 0) {
                    m_PhoneNum.setText(cust.getMobility());
                } else {
                    m_PhoneNum.setText("");
                }
            }
        }

        /*
         * If the MUW is a part 2 of a fixed pair, then we show the part 2
         * address and time instead of those set up above from the part 1
         * Address.
         */
        if (m_MUW.isMUWNoPart1()) {
            // Runs after all the text above, so it replaces address, time and type: the second
            // address's common name is joined with the city suffix built from the first address,
            // and F overrides any P, D, G, R or B.
            m_StopAddress.setText(m_MUW.getAddressTwoDO().getCommonName() + addrTmp);
        	m_StopTime.setText(m_MUW.getAddressTwoDO().getFormattedStopTime());
        	m_StopType.setText("F");
        }

        // Each press of the check box toggles the row through changeSelection.
        m_Selected.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                SelectableEndPointStopContainer.this.changeSelection();
            }
        });
    }

    /**
     * Convenience form that takes the anchor and record manager from their shared instances and
     * passes no refocus component.
     */
    public SelectableEndPointStopContainer(AddressDO endPointAddr,
            boolean selected, boolean changeable) {
        this(MainAnchorPoint.getAnchor(), MUW_RecordManager.getInstance(),
                endPointAddr, selected, changeable, null);

    }


    /**
     * If it is already select, then we un-select it and vice versa
     */
    public void changeSelection() {
        if (!m_Changeable) {
            return;
        }

        // The flag is flipped first and then forced onto the check box, so a direct call without a
        // press still leaves box and flag in step.
        m_SelectedChecked = !m_SelectedChecked;
        m_Selected.setSelected(m_SelectedChecked);

        // Only transparency changes: 255 shows the green background set in the constructor, 0
        // hides it.
        if (m_SelectedChecked) {
            this.getStyle().setBgTransparency(255, false);
            this.getUnselectedStyle().setBgTransparency(255, false);
            this.getSelectedStyle().setBgTransparency(255, false);
        } else {
            this.getStyle().setBgTransparency(0, false);
            this.getUnselectedStyle().setBgTransparency(0, false);
            this.getSelectedStyle().setBgTransparency(0, false);
        }
        // Repaint so the new background shows at once.
        repaint();
    }

    public boolean isSelected() {
        return (m_SelectedChecked);
    }

    public ManifestUnitOfWorkDO getMUW() {
        return (m_MUW);
    }

    public AddressDO getEndPoint() {
        return (m_Address);
    }

}
