/*
 * Draws one row of a transit manifest list. For each AddressDO stop it finds the owning
 * ManifestUnitOfWorkDO, then sets a stop time, a stop-type icon and text, and fills a grid of
 * labels from a layout string whose numeric keys getValue resolves. The same container instance is
 * refilled and returned for every row, so getListCellRendererComponent resets the fields it uses
 * before setting them. The constructor parses the layout once. Each render picks that layout or a
 * fixed one, rebuilds the label grid via setupInfoContainer, fills it, and then setRenderedColors
 * colors it by selection, render state and address status. getTypeString and getValue share one
 * key numbering and range rule; the first gives a field's display name and the second its text.
 */
package com.quatelin.mdcclient.ui.components.renderers.listcell;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.labels.MediumLabel;
import com.quatelin.mdcclient.ui.util.Color;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Image;
import com.sun.lwuit.Label;
import com.sun.lwuit.List;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.list.ListCellRenderer;
import com.sun.lwuit.plaf.Border;

import java.util.HashMap;

/**
 * One instance serves every row: LWUIT calls getListCellRendererComponent for each visible item
 * and paints the returned container, so any field not reset on a call still shows the previous
 * row's value.
 */
public class ManifestListItemRenderer extends Container implements ListCellRenderer
{
    /**
     * Joins the results of the ',' separated groups inside one layout alternative, skipping empty
     * groups after the first.
     */
    private static final String COMMA=", ";    // join delimiter
    /**
     * Joins the values of '+' separated keys inside one comma group with a single space, for
     * example first name and last name.
     */
    private static final String PLUS=" ";      // join delimiter    

    /**
     * Points at m_FRLayout for MUW kinds 4 and 6 and at m_ParaLayout for kind 0. Both
     * setupInfoContainer and the fill loop read it, so it must be assigned before either runs.
     */
    String[] m_Layout;                 // this is reset to m_ParaLayout or m_FRLayout as needed when we call getListCellRendererComponent()
    private Label m_EmptyLabel=new Label("");        // shows an icon when the trip has comments
    private Label m_Focus=new Label("");           // required for getListFocusComponent() override
    
    // for 2 line format layout we need to specify which variables go where    
    private String [] m_FRLayout = {"19:20,22",
                                     "13+12;16:14"};  
    
    /**
     * Each array entry is a row. ';' splits columns, and ':' lists alternatives, of which the
     * first with any text wins. ',' joins with ", " and '+' joins with a space, and each leaf is a
     * getValue key. With this default, row 0 shows key 19, or failing that keys 20 and 22 as
     * "line1, city".
     */
    private String [] m_ParaLayout ={"19:20,22",
                                     "13+12;16:14"};   // default layout
    
    /**
     * True for the active manifest and false for history. It enables the visibility filter and is
     * passed to getValue, which accepts different key ranges for each.
     */
    private boolean m_IsActive;
    
    private Container m_MainContainer;        
    /**
     * Keyed by the column spec text (for example "13+12"), so the fill loop finds a column's label
     * by the same string it split from the layout. setRenderedColors recolors every value held
     * here.
     */
    private HashMap <String, MediumLabel> m_LabelMap;
    private Label m_StopTime;                   // has leftmost position in manifest cell
    private Label m_StopType;                   // has 2nd left most position in manifest cell
    private Container m_InfoContainer;          // container that has dynamically-built data labels
        
    /*
     * Dynamically rendered manifest list item
     */
    public ManifestListItemRenderer (boolean isActive, String layout)
    {
        m_IsActive=isActive; 
        this.setLayout(new BorderLayout());
        
        m_MainContainer=new Container (new BorderLayout());
        m_LabelMap=new HashMap <String, MediumLabel>();      // map of labels to appropriate variable names
        
        // what layout we display
        if (layout.equals("(default)"))
        {
            // These keys match the column strings of the default layout, so labels exist before
            // the first render. setupInfoContainer puts fresh labels under the same keys when a
            // trip row is drawn.
            m_LabelMap.put("19:20,22", new MediumLabel("", Component.LEFT));
            m_LabelMap.put("13+12", new MediumLabel("", Component.LEFT));
            m_LabelMap.put("16:14", new MediumLabel("", Component.LEFT));     
            m_ParaLayout=new String[] {"19:20,22", "13+12;16:14"};
        }
        else
        {
            // '^' separates rows in a caller-supplied layout, so "19^13+12;16" yields the rows
            // "19" and "13+12;16".
            m_ParaLayout=StringHelpers.split(layout, '^', true);
            // A null or empty split falls back to the default two rows, but unlike the "(default)"
            // branch it puts no labels in the map here.
            if (m_ParaLayout == null || m_ParaLayout.length < 1) m_ParaLayout=new String[] {"19:20,22", "13+12;16:14"};     // fall back to the default layout
        }
   
        m_StopTime = new MediumLabel("", Component.LEFT);     // leftmost label displays time
        m_StopType=new MediumLabel("", Component.LEFT);       // 2nd from left most label is for icon to show PU/DO/MU
        Label _icons= new MediumLabel("", Component.LEFT);
                
        Container timeTypeContainer=new Container (new BoxLayout(BoxLayout.X_AXIS));
        timeTypeContainer.addComponent(m_StopTime);
        timeTypeContainer.addComponent(m_StopType);
        // Stacks the time/type row above m_EmptyLabel so the comment flag sits under the stop time
        // on the WEST side.
        Container timeTypeContainerAdjusted=new Container (new BoxLayout(BoxLayout.Y_AXIS));
        timeTypeContainerAdjusted.addComponent(timeTypeContainer);
        timeTypeContainerAdjusted.addComponent(m_EmptyLabel);
        
        m_MainContainer.addComponent(BorderLayout.WEST, timeTypeContainerAdjusted);
        
        // The rows of data labels go here. setupInfoContainer and setupNonTripInfoContainer each
        // empty and rebuild it on every render that reaches them.
        m_InfoContainer=new Container(new BoxLayout(BoxLayout.Y_AXIS));
        m_MainContainer.addComponent(BorderLayout.CENTER, m_InfoContainer);

        this.addComponent(BorderLayout.CENTER, m_MainContainer);

    }
    
    /**
     * Returns the parsed row array itself, not a copy, so a caller that changes its entries
     * changes what later trip rows display.
     */
    public String[] getManifestItemLayout()
    {
        return m_ParaLayout;
    }
    

    public Component getListCellRendererComponent(List list, Object endPoint, int index, boolean isSelected) 
    {
        // A null list or item returns this unchanged, so the row shows whatever the previous call
        // left.
        if (list == null || endPoint == null)
        {
            RMLogger.getInstance().f(this, "getListCellRendererComponent - list || endpoint == null");
            return this;
        }
        
        try
        {
            // Cleared first because the branches below set an icon only when one is found; without
            // this, a row with no icon would show the prior row's icon.
            m_StopType.setIcon(null);  
            if (endPoint == null || ! (endPoint instanceof AddressDO))
            {
                RMLogger.getInstance().w(this, "endPoint was null or was not an AddressDO object.  returning blank list cell...");
                // A non-AddressDO item gets a fresh empty container, so that row paints blank
                // instead of reusing this one.
                return new Container();
            }

            // on the active manifest view only stops with visibility state 1 are drawn
            if (m_IsActive && ((AddressDO)endPoint).getVisibilityState() != 1) return new Container(); 
            
            AddressDO addressDO=(AddressDO)endPoint;
            if (addressDO == null) return this;         // this should not occur
            // The stop holds only the key of its unit of work; the trip data comes from the
            // MUW_RecordManager singleton.
            ManifestUnitOfWorkDO muwDO=MUW_RecordManager.getInstance().getMUW(addressDO.getMUWkey());   

            // Returning this without any reset keeps the previous row's text on screen for this
            // index.
            if (muwDO == null) return this;     // this should not occur

            // Even indexes (0, 2, 4...) get a 2-pixel line border and odd ones none, striping the
            // list. The border is set on every call because the container is shared.
            if (index % 2 == 0)
            {
                Border border = Border.createLineBorder(2);
                m_MainContainer.getStyle().setBorder(border, true);
            } 
            else m_MainContainer.getStyle().setBorder(null, true);

            // set flag icon if we have comments for this trip
            if (muwDO.getComments() != null && muwDO.getComments().length()>0)
            {
                // A trip with non-empty comments shows the info icon below the time. Otherwise
                // empty.png replaces it, so an earlier row's flag does not linger. Both images are
                // loaded from resources on every render.
                m_EmptyLabel.setIcon(Image.createImage("/2_action_about.png"));
            }
            else m_EmptyLabel.setIcon(Image.createImage("/empty.png"));

            // The default is this stop's own time; the kind switch below can replace it with the
            // second address's time.
            m_StopTime.setText(addressDO.getFormattedStopTime());


            // if we're a PU/DO combo, set the "B" unit to show that this is a combo pickup
            if (addressDO.isEndPointType(2)) m_StopType.setText("B");   
            else m_StopType.setText("");

            //............ begin icon assignment
            int muwKind= muwDO.getMUWKindInt();

            // Pickups use the first-half icons. Every other stop uses second-half icons, whose
            // default id is the kind plus 1000, so kind 4 looks up icon 4 on its pickup row and
            // 1004 on its dropoff row.
            if (addressDO.isPickup())            
            {
                // 1st half icon assignment priority is as follows:
                // 1st: IF an override icon ID is set, use it
                // 2nd: IF no override icon is available, use the icon corresponding to the MUW kind
                // 3rd: If neither is available, just paint blank
                if (muwDO.getIconIDstop1() < 0)         // negative values mean no override icon, so we lookup the icon for the MUW kind
                {
                    // getManifestItemIcon is called twice when it finds an icon: once to test for
                    // null and once to set it.
                    if (UIController.getInstance().getManifestItemIcon(muwKind) != null)
                    {                        
                        m_StopType.setIcon(UIController.getInstance().getManifestItemIcon(muwKind));   // stop 1 = first half of trip
                    }
                    else if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0)
                    {
                        RMLogger.getInstance().log(this, "Icon not available for MUWKind: " + muwKind + " " + muwDO.getKindString(), RMLogger.DEBUG_CAT_WARN);
                    }
                }
                else // first half has override icon
                {
                    // An override id with no icon falls back to the kind's default icon. If that
                    // is missing too, the icon stays null from the reset at the top.
                    if (UIController.getInstance().getManifestItemIcon(muwDO.getIconIDstop1()) != null)
                    {
                        m_StopType.setIcon(UIController.getInstance().getManifestItemIcon(muwDO.getIconIDstop1()));   // stop 1 = first half of trip
                    }
                    else
                    {
                        if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0)
                        {
                            RMLogger.getInstance().log(this, "Icon not available for overider value: " + muwDO.getIconIDstop1() + " " + muwDO.getKindString(), RMLogger.DEBUG_CAT_WARN);
                        }
                        if (UIController.getInstance().getManifestItemIcon(muwKind) != null)
                        {                        
                            m_StopType.setIcon(UIController.getInstance().getManifestItemIcon(muwKind));   // stop 1 = first half of trip
                        }
                        else if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0)
                        {
                            RMLogger.getInstance().log(this, "Neither default nor overriden Icon is available for MUWKind: " + muwKind + " " + muwDO.getKindString(), RMLogger.DEBUG_CAT_WARN);
                        }
                    }                  
                }
           
            } // end show pickup
            else        // show dropoff
            {
                // Same priority as the pickup branch, but using getIconIDstop2 and kind+1000. Its
                // warnings go through w() without first checking the WARN flag.
                if (muwDO.getIconIDstop2() < 0)         // negative values mean no override icon, so we lookup the icon for the MUW kind
                {
                    if (UIController.getInstance().getManifestItemIcon(muwKind+1000) != null)    // add 1000 for the second half
                    {                        
                        m_StopType.setIcon(UIController.getInstance().getManifestItemIcon(muwKind+1000));   // stop 2 = second half of trip
                    }
                    else RMLogger.getInstance().w(this, "Icon not available for 2nd half of muwKind: " + muwKind + " " + muwDO.getKindString());
                }
                else
                {
                    if (UIController.getInstance().getManifestItemIcon(muwDO.getIconIDstop2()) != null)
                    {
                        m_StopType.setIcon(UIController.getInstance().getManifestItemIcon(muwDO.getIconIDstop2()));   // stop 2 = second half of trip
                    }
                    else
                    {
                        RMLogger.getInstance().w(this, "Icon not available for overider value: " + muwDO.getIconIDstop2() + " " + muwDO.getKindString());
                        if (UIController.getInstance().getManifestItemIcon(muwKind+1000) != null)
                        {                        
                            m_StopType.setIcon(UIController.getInstance().getManifestItemIcon(muwKind+1000));   // for secont stop or DO
                        }
                        else RMLogger.getInstance().w(this, "Neither default nor overriden Icon is available for second half of MUWKind: " + muwKind + " " + muwDO.getKindString());
                    }                  

                }
            } // end icons for stop 2
            //................. end icons

            // this is where we do overrides for the muwkinds
            // what's set in here applies to active manifest and history
            switch(muwKind)
            {
                // Kind 6 shows the second address's time and the text "Ft", overwriting any "B"
                // set above.
                case 6:           // draw with stopTime2 into stopTime
                    m_StopTime.setText(muwDO.getAddressTwoDO().getFormattedStopTime());
                    m_StopType.setText("Ft");
                    break;

                // These kinds show the second address's stop time even on their pickup row.
                // getAddressTwoDO must be non-null for them, or the outer catch takes over.
                case 4:           // draw with stopTime2 into stopTime
                case 13:
                case 14:
                case 21:
                case 22:
                    m_StopTime.setText(muwDO.getAddressTwoDO().getFormattedStopTime());
                    break;

                // Kind 5 clears the combo "B" but keeps the time and icon already set.
                case 5:
                    m_StopType.setText("");
                    break;

                // Kind 12 shows the second address's time with the text "Lt".
                case 12:    
                    m_StopTime.setText(muwDO.getAddressTwoDO().getFormattedStopTime());
                    m_StopType.setText("Lt");
                    break;
            } 


            // Sets render state 3 on the unit of work itself, which setRenderedColors paints
            // magenta when the row is not selected. This changes the shared record, not just this
            // row.
            if (muwDO.isMUWneverPerformedBefore())
            {
                muwDO.setRenderState(3);
            }       

            // for all non-trips, rendering ends here
            if (muwDO.getMUWKindInt() != 0 &&
                muwDO.getMUWKindInt() != 4 &&
                muwDO.getMUWKindInt() != 6)
            {
                // Kinds other than 0, 4 and 6 ignore the layout strings and show the common name,
                // then city and zip, built fresh on each call.
                setupNonTripInfoContainer(addressDO);
                setRenderedColors(list, addressDO, isSelected, muwDO);
                return this;
                
            }

            // Kinds 4 and 6 always use the fixed m_FRLayout, whatever layout the constructor
            // received; kind 0 uses the configured one.
            if (muwDO.getMUWKindInt() == 4 || muwDO.getMUWKindInt() == 6)
            {
                m_Layout=m_FRLayout;
            }
            else
            {
                m_Layout=m_ParaLayout;  
            }

            // populate the result container for any stop type
            setupInfoContainer();

            // totalLength sums the text lengths within one column; a column stops at the first
            // alternative whose sum is above zero.
            int totalLength = 0;    
            for (int i=0; i < m_Layout.length; i++)                         // process all the rows of the layout
            {
                totalLength=0;
                // Column strings are also the m_LabelMap keys that setupInfoContainer just
                // created, so the same split here yields the same keys.
                String[] columns=StringHelpers.split(m_Layout[i], ';', true);  // ';' separates columns
                for (int j=0; j < columns.length; j++)
                {
                    // Tracing "16:14": alternative "16" (phone) is tried first. If it is empty,
                    // totalLength stays 0 and "14" (mobility) is tried. If both are empty, the
                    // column is blanked below.
                    String[]pluses=StringHelpers.split(columns[j], ':', true);     // ':' separates alternatives, the first non-empty one is shown
                    totalLength = 0;
                    for (int p=0; p < pluses.length; p++)
                    {                        
                        String[] commas=StringHelpers.split(pluses[p], ',', true);
                        String joinedCommas="";
                        for (int c=0; c < commas.length; c++)
                        {
                            String[] plusItems=StringHelpers.split(commas[c], '+', true);
                            for (int k=0; k < plusItems.length; k++)
                            {
                                try 
                                { 
                                    // If parseInt or getValue throws, the token keeps its raw text
                                    // after a logged warning, so a non-numeric word in a layout is
                                    // shown as written.
                                    int val=Integer.parseInt(plusItems[k]);
                                    plusItems[k]=getValue(m_IsActive, addressDO, muwDO, val); 
                                }catch (Exception e)
                                {
                                    if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0)
                                            RMLogger.getInstance().log (this, "caught exception while building a list item on the manifest: \n" + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_WARN);
                                }
                                // A null value from getValue is shown as empty text.
                                if (plusItems[k] == null) plusItems[k]="";
                                totalLength=totalLength+plusItems[k].length();
                            } // end plusitems loop
                            // finished processing the "+" items, now join them with spaces and assign
                            for (int k=0; k < plusItems.length; k++)                            
                            {
                                // The first item is appended even when it is empty, and a later
                                // non-empty item then gets no leading space, so "13+12" with an
                                // empty first name shows just the last name.
                                if (joinedCommas.length() <= 0) 
                                {
                                    joinedCommas=joinedCommas+plusItems[k];
                                }
                                else if (plusItems[k].length() > 0) 
                                {
                                    joinedCommas=joinedCommas+PLUS+plusItems[k];
                                }
                            }
                            // Each group's joined text replaces its key string in commas, which
                            // the ", " join below then reads.
                            commas[c]=joinedCommas;
                            joinedCommas="";
                        } // end commas[] loop
   
                        // Only an alternative with some text is written; the break skips the
                        // remaining alternatives for this column.
                        if (totalLength>0)
                        {
                            String joined="";                            
                            for (int c=0; c < commas.length; c++)
                            {
                                // Same rule as the space join: an empty first group lets the next
                                // one start without a leading ", ".
                                if (joined.length() <=0)                                
                                    joined=joined + commas[c];
                                else if (commas[c].length() > 0) 
                                {
                                    joined=joined+COMMA+commas[c];
                                    
                                }                             
                            }   
                            // get returns the label that setupInfoContainer stored under this
                            // exact column string.
                            m_LabelMap.get(columns[j]).setText(joined);
                            break;                              // break out so we don't repaint this in case another could be painted
                        }
                        
                    }
                    // totalLength is 0 here only when every alternative was empty, so the column
                    // is set blank.
                    if (totalLength == 0)
                    {
                        m_LabelMap.get(columns[j]).setText("");
                    }                   
                } 
                

            } // end layout array loop
            
           // Colors run last because they walk m_LabelMap, which now holds the labels just
           // created.
           setRenderedColors(list, addressDO, isSelected, muwDO);
           return this;
        } // end outer try
        catch (IndexOutOfBoundsException e)
        {
            // log and keep the existing component
            RMLogger.getInstance().w(this, "ManifestListCellRendere - getListCellRendererComponent(): " + e.getMessage() + "\n" + UsefulTools.getExceptionStackTrace(e));            
            UIController.getInstance().showException(this.getClass().getSimpleName(), "Error rendering list item:\n" + e.getMessage());
        }
        catch (Exception e)
        {
            // log and keep the existing component
            RMLogger.getInstance().w(this, "ManifestListCellRendere - getListCellRendererComponent(): " + e.getMessage() + "\n" + UsefulTools.getExceptionStackTrace(e));            
            UIController.getInstance().showException(this.getClass().getSimpleName(), "Error rendering list item:\n" + e.getMessage());
        }
        // Reached only after a caught exception; the row then shows whatever was set before the
        // failure.
        return this;
    }

    
    /**
     * Builds two rows: the common name in the center, then city at WEST (with setEndsWith3Points
     * on) and zip at EAST. The new labels go into m_LabelMap under fixed keys so setRenderedColors
     * colors them. The map keeps every label ever put in it.
     */
    private void setupNonTripInfoContainer(AddressDO endPoint)
    {
        m_InfoContainer.removeAll();
        
        MediumLabel commonName = new MediumLabel(endPoint.getCommonName());
        Container row1CommonName =new Container(new BorderLayout());
        row1CommonName.addComponent(BorderLayout.CENTER, commonName);
        m_LabelMap.put("blablaCommon", commonName);

        MediumLabel city = new MediumLabel(endPoint.getCity());
        city.setEndsWith3Points(true);
        MediumLabel zip = new MediumLabel (endPoint.getZip());

        Container row2CityZip =new Container(new BorderLayout());

        row2CityZip.addComponent(BorderLayout.WEST, city);
        row2CityZip.addComponent(BorderLayout.EAST, zip);        
        
        m_LabelMap.put ("blablaCity", city);
        m_LabelMap.put ("blablaZip", zip);
        
        
        m_InfoContainer.addComponent(row1CommonName);
        m_InfoContainer.addComponent(row2CityZip);

    }
    
    // required so LWUIT will refresh highlighting, etc when list has focus/changes
    public Component getListFocusComponent(List list) 
    {
        // Returns the same empty label on every call. The visible highlight comes from
        // setRenderedColors, not from this component.
        return m_Focus;
    }

    /**
     * Creates a new MediumLabel for every column on each call, replacing the map entry for that
     * column string and naming it "row, column", for example "1, 0". Column 0 goes to the row's
     * WEST, and each later column is added at CENTER.
     */
    private void setupInfoContainer()
    {
        m_InfoContainer.removeAll();
        
        for (int i=0; i < m_Layout.length; i++)                         // one row container per layout row
            {
                String[] columns=StringHelpers.split(m_Layout[i], ';', true);  // ';' separates columns
                Container currentContainer = new Container (new BorderLayout());
                
                for (int j=0; j < columns.length; j++)
                {
                    Container subContainer=new Container (new BoxLayout(BoxLayout.X_AXIS));
                    m_LabelMap.put(columns[j], new MediumLabel("", Component.LEFT));
                    m_LabelMap.get(columns[j]).setName(i + ", " +j);                 // name the label by row and column index, i.e. 0, 1    

                    subContainer.addComponent(m_LabelMap.get(columns[j]));                    
                    if (j <= 0)currentContainer.addComponent(BorderLayout.WEST, subContainer);
                    else 
                    {
                        currentContainer.addComponent(BorderLayout.CENTER, subContainer);
                    }
                    
                }
                m_InfoContainer.addComponent(currentContainer);                 
            }  
    }
            
   
    /**
     * A row gets black with white text only when isSelected is true, the list has focus and its
     * selected item equals this address. Otherwise the background follows the unit's render state.
     */
    private void setRenderedColors(List list, AddressDO address, boolean isSelected, ManifestUnitOfWorkDO muwDO)
    {      
        m_MainContainer.getStyle().setBgTransparency(255, false);
        
        int selectionFg = 0;                // the color we'll set the FG for all the individual leaves
        m_EmptyLabel.getStyle().setBgTransparency(0, false);
        m_StopTime.getStyle().setBgTransparency(0, false);
        m_StopType.getStyle().setBgTransparency(0, false);
        // Render state 2 and any unlisted state keep this light blue.
        int bgColor = Color.LIGHTBLUE;    // in case this is never set

        // When isSelected is true and the list has focus, getSelectedItem must be non-null,
        // because equals is called on it.
        if (isSelected && list.hasFocus() && list.getSelectedItem().equals(address))
        {
            m_MainContainer.getStyle().setBgColor(Color.BLACK);
            m_MainContainer.getStyle().setFgColor(Color.WHITE);
            m_StopTime.getStyle().setFgColor(Color.WHITE);
            m_StopType.getStyle().setFgColor(Color.WHITE);
            selectionFg = Color.WHITE;
        }
        else        // not selected or does not have focus
        {
            // The mapping is 1 green, 3 magenta (the state set for never-performed trips), 4
            // yellow, 5 orange, 6 light green and 8 red.
            switch (muwDO.getRenderState())
                {
                    case 1:        
                        bgColor=Color.GREEN;                      
                        break;
                    case 2:                                            
                        break;                    
                    case 3:                     
                        bgColor=Color.MAGENTA;                                                
                        break;
                    case 4:                       
                        bgColor=Color.YELLOW;                                               
                        break;
                    case 5:   
                        bgColor=Color.ORANGE;                                               
                        break;
                    case 6:      
                        bgColor=Color.LIGHTGREEN;                                              
                        break;
                    case 8: 
                        bgColor=Color.RED;                                                                        
                        break;                        
                    default:
                        bgColor=Color.LIGHTBLUE;  
                } 
           

                m_MainContainer.getStyle().setBgColor(bgColor);
                m_MainContainer.getStyle().setFgColor(Color.BLACK);
                m_StopTime.getStyle().setFgColor(Color.BLACK);
                m_StopType.getStyle().setFgColor(Color.BLACK);
                selectionFg = Color.BLACK;

        }    

        // set strikethrough on times and icon for render state 8
        m_StopTime.getStyle().setStrikeThru(muwDO.getRenderState() == 8);
        m_StopType.getStyle().setStrikeThru(muwDO.getRenderState() == 8);

        // address status 1 is shown in red unless the render state is 8
        if (address.getStatus() == 1 && muwDO.getRenderState() != 8)
        {
            // Applied after the selection colors, so status 1 keeps the time and type red even on
            // a selected row.
            m_StopTime.getStyle().setFgColor(Color.RED);
            m_StopType.getStyle().setFgColor(Color.RED);
        }    

        // now set all the fields to the same color as the selection/non selection state we just found
        Object[] iterValues = m_LabelMap.values().toArray();
        // Covers every label ever stored, including non-trip labels and labels from earlier
        // layouts no longer on screen, so all of them get the same colors.
        for (int i = 0; i < iterValues.length; i++)
        {

            MediumLabel label = (MediumLabel)iterValues[i];
            
            label.getStyle().setFgColor(selectionFg);
            label.getStyle().setBgTransparency(0, false);
            // Render state 8 strikes through every map label, as well as the time and type above.
            label.getStyle().setStrikeThru(muwDO.getRenderState()==8);
            
            // Applied after selectionFg, so status 1 turns even a selected row's labels red.
            if (address.getStatus() == 1 && muwDO.getRenderState() != 8)           // shown in red
            {
                label.getStyle().setFgColor(Color.RED);
            }
        }
    }
  
    // human readable name for a layout format number
    public static String getTypeString(boolean isActive, int key)
    {
        // && binds tighter than ||, so a key is rejected when it is 1000 to 1999 on the active
        // view, 2000 or more on history, above 3000, or negative. The 1000 keys therefore work
        // only for history and 2000 only for active, so key 1001 on the active view returns "".
        if (isActive==true && (key >= 1000 && key < 2000) || isActive==false && key >= 2000 || key > 3000 || key < 0)
        {
            RMLogger.getInstance().log(ManifestListItemRenderer.class, "Out of range format number " + key + " is being skipped for " + (isActive == true ? "active" : "history") + " manifest layout.", RMLogger.DEBUG_CAT_WARN);
            return "";
        }
        // Several keys share a name, for example 19 and 31 both give "Common Name"; getValue reads
        // the same field for each pair.
        switch(key)
        {
            case 5:
                return "Funding Source";
            case 6:
                return "Expected Paytype";
            case 7:
                return "Payment Amount";
            case 8:
                return "Comments";
            
            case 22:
                return "City";
            case 21:
                return "Address Line 2";
            case 20:
                return "Address Line 1";
            case 31:
            case 19:
                return "Common Name";                
            case 18:
                return "No Earlier Time";
            case 17:
                return "Stop Time";
            case 16:
                return "Phone";
            case 15:
                return "Assistance";
            case 14:
                return "Mobility";
            case 12:
                return "Last Name";
            case 13:
                return "First Name";
            case 11:
                return "Appt Time";
            case 10:                
                return "Num Guests";
            case 9:                
                return "Num Attendants";
            case 1000: 
                return "Payment Amount";
            case 1001:
                return "Performed Time";
            case 1002:
                return "Odometer";
                
            case 26:
            case 38:
                return "Lat";
            case 27:
            case 39:
                return "Lon";

            case 29:
                return "Stop Time";
            case 30:
                return "No Earlier Time";
                
            case 34:
                return "City";
            case 33:
                return "Address Line 2";
            case 32:
                return "Address Line 1";
                
           
            case 35:
            case 23:
                return "Zip";
            case 2000:
                return "ETA";
                
            case 63:
            case 64:
                return "Address Comments";
                
            case 41:
                return "Num Svc Animals";
                
            case 57:
                return "Trip Comment";
            case 42:
            case 44:
                return "No Earlier Time";
            case 43:
            case 45:
                return "No Later Time";
                
            case 58:
                return "Customer Internal ID";
         
            default:
                RMLogger.getInstance().log(ManifestListItemRenderer.class, "Unexpected format number " + key + " is being skipped on the " + (isActive==true ? "manifest layout" : "history layout") + ".", RMLogger.DEBUG_CAT_WARN);
                return "";
        }
    }
  
    /**
     * Resolves one layout key to display text from the stop or its unit of work. Getters may
     * return null, which the caller turns into "".
     */
    public static String getValue(boolean isActive, AddressDO addressDO, ManifestUnitOfWorkDO muwDO, int key)
    {
        // Same range rule as getTypeString, so both methods reject exactly the same keys before
        // the switch.
        if (isActive==true && (key >= 1000 && key < 2000) || isActive==false && key >= 2000 || key > 3000 || key < 0)
        {
            RMLogger.getInstance().log(ManifestListItemRenderer.class, "Out of range format number " + key + " is being skipped for " + (isActive == true ? "active" : "history") + " manifest layout.", RMLogger.DEBUG_CAT_WARN);
            return "";
        }
        
        switch(key)
        {
            case 5:
                return muwDO.getFundingSource();
            case 6:
                try {
                    // The payment type string is parsed as an index into the configured payment
                    // type list. A null or non-numeric value, or an index outside the list, lands
                    // in the catch and returns "".
                    int typeID=Integer.parseInt(muwDO.getPaymentType());
                    return MainAnchorPoint.getAnchor().getConfigData().getPaymentTypeList()[typeID].getTypeString();
                }catch (Exception e)
                { 
                    if ((RMLogger.getInstance().getLogFlags()& RMLogger.DEBUG_CAT_FLOW) != 0) RMLogger.getInstance().log(ManifestListItemRenderer.class, "invalid expected payment type ID, can't parse int: " + muwDO.getPaymentType(), RMLogger.DEBUG_CAT_FLOW);
                    return "";               
                }
            case 7:
                return muwDO.getPaymentAmountAsDisplayableDollars();
            case 8:
                return muwDO.getComments();

            case 22:
                return addressDO.getCity();
            case 21:
                return addressDO.getAddrLine2();
            case 20:
                return addressDO.getAddrLine1();
            case 31:
            case 19:                
                return addressDO.getCommonName();
            case 18:
                return addressDO.getNoEarlierTime();
            case 17:
                return addressDO.getStopTime();
            case 16:
                // Customer keys 12 to 16 need getCustomerDO to be non-null; otherwise the
                // exception reaches the caller's per-token catch.
                return muwDO.getCustomerDO().getFormattedPhoneNum();
            case 15:
                return muwDO.getCustomerDO().getAssistance();
            case 14:
                return muwDO.getCustomerDO().getMobility();
            case 12:
                return muwDO.getCustomerDO().getLastName();
            case 13:
                return muwDO.getCustomerDO().getFirstName();
            case 11:
                return muwDO.getApptTime();
            case 10:                
                // Counts (keys 9, 10 and 41) become strings by concatenation, so zero shows as "0"
                // and such an alternative is never empty.
                return "" + muwDO.getNumGuests();
            case 9:                
                return "" + muwDO.getNumAttendants();
            case 1000: 
                return muwDO.getPaymentAmountAsDisplayableDollars();
            case 1001:
                return addressDO.getPerformedTime();
            case 1002:
                // truncateOdometer picks zero or one decimal place, so 12345.67 prints as "12346"
                // or "12345.7".
                return MainAnchorPoint.getAnchor().truncateOdometer() ? String.format("%1$.0f", Double.valueOf(addressDO.getOdometer())) : String.format("%1$.1f", Double.valueOf(addressDO.getOdometer()));
                
            case 26:
            case 38:
                return addressDO.getLatitude();
            case 27:
            case 39:
                return addressDO.getLongitude();

            case 29:
                return addressDO.getStopTime();
            case 30:
                return addressDO.getNoEarlierTime();
            case 35:            
            case 23:                
                return addressDO.getZip();                
            case 34:
                return addressDO.getCity();
            case 33:            
                return addressDO.getAddrLine2();                
            case 32:            
                return addressDO.getAddrLine1();
            case 2000:
            {
                // An ETA longer than two characters gets a colon before its last two, so "1234"
                // becomes "12:34" and "905" becomes "9:05". One or two characters get an "s", so
                // "45" becomes "45s", and an empty ETA gives "".
                String eta = addressDO.getETA();
                if (eta != null)
                {
                    if (eta.length() > 2)
                    {                        
                        return eta.substring(0,eta.length()-2)+":"+eta.substring(eta.length()-2);
                    }
                    else if (eta.length() >= 1) return addressDO.getETA()+"s";
                    else return "";
                }
                else 
                {
                    return "";
                }
            }
            case 63:
            case 64:
                return addressDO.getAddressComments();
        
            case 41:
                return ""+muwDO.getNumSvcAnimals();
            case 57:
                return muwDO.getTripCommentExtract();

            case 42:
            case 44:
                return addressDO.getNoEarlierTime();
            case 43:
            case 45:
                return addressDO.getNoLaterTime();
                
            case 58:
                return muwDO.getCustomerInternalID();
            case 59:
                return muwDO.getDriverID();
                
                
            // In-range keys with no case, for example 3000 on the active view, log a warning and
            // return "".
            default:
                RMLogger.getInstance().log(ManifestListItemRenderer.class, "Unexpected format number " + key + " is being skipped on the " + (isActive==true ? "manifest layout" : "history layout") + ".", RMLogger.DEBUG_CAT_WARN);
                return "";
        }
    }
    
}
