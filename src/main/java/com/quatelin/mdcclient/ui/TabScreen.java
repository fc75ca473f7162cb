/*
 * Builds and owns the single tabbed main screen of the client: a status bar on top and, below it,
 * a tabbed pane whose tabs are picked and ordered at runtime from the configured tab order string
 * and the enabled-tab flags. getInstance creates the screen once. The constructor and resetAllTabs
 * throw the tabbed pane away and refill it through setupTabs, which stores each tab's position in
 * the public TAB_* fields, with -1 (or -2 for the manifest) meaning absent. The get...TabIndex
 * methods turn a negative index into TabNotFoundException, and getTab and getCurrentTab look tabs
 * up by position. Because the screen listens to its own pane, each tab change runs
 * selectionChanged, which refreshes, focuses or checks the pane of the newly selected tab.
 */
package com.quatelin.mdcclient.ui;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.external.ptt.eschat.ESChatBridge;
import com.quatelin.mdcclient.lib.interfaces.Buildable;
import com.quatelin.mdcclient.lib.objects.ClockManager;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.lib.objects.prompts.PromptBook;
import com.quatelin.mdcclient.lib.resources.StringsText;
import com.quatelin.mdcclient.lib.utils.StringTokenizer;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.peripherals.qrcodereader.QRScanViewHandler;
import com.quatelin.mdcclient.ui.components.containers.StatusBarContainer;
import com.quatelin.mdcclient.ui.components.containers.panes.CannedMessageListPane;
import com.quatelin.mdcclient.ui.components.containers.panes.InfoPane;
import com.quatelin.mdcclient.ui.components.containers.panes.LeftButtonPane;
import com.quatelin.mdcclient.ui.components.containers.panes.MailBoxPane;
import com.quatelin.mdcclient.ui.components.containers.panes.ManifestHistoryPane;
import com.quatelin.mdcclient.ui.components.containers.panes.ManifestPane;
import com.quatelin.mdcclient.ui.components.containers.panes.MapPane;
import com.quatelin.mdcclient.ui.components.containers.panes.PTTPane;
import com.quatelin.mdcclient.ui.components.containers.panes.PromptPaneNoLeftContainer;
import com.quatelin.mdcclient.ui.components.containers.panes.WhatsNextPane;
import com.quatelin.mdcclient.ui.components.tabs.Tab;
import com.quatelin.mdcclient.ui.screens.TabNotFoundException;
import com.quatelin.mdcclient.ui.util.Color;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Font;
import com.sun.lwuit.List;
import com.sun.lwuit.TabbedPane;
import com.sun.lwuit.events.SelectionListener;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.plaf.Style;

/**
 * Acts both as the container that is shown and as the listener of its own tabbed pane, so the
 * index fields and cached panes are read by outside callers and by selectionChanged alike.
 */
public class TabScreen extends Container implements Buildable, SelectionListener {
    public static final int ARBITRARY_TAB_HEIGHT = 70;
    /**
     * Set once by getInstance and never cleared, so rebuilding the tabs goes through resetAllTabs
     * on this same object rather than through a new instance.
     */
    private static TabScreen m_Instance;
    private StatusBarContainer m_StatusBarContainer;
    private TabbedPane m_TabbedPnl;
    private CannedMessageListPane m_CannedMessageListPane;
    private CannedMessageListTab m_CannedMessageListTab;
    private PTTPane m_PTTPane;
    private InfoPane m_InfoPane;
    /**
     * Tab positions filled in by setupTabs: each is the number of tabs added before it, or -1 when
     * its tab is absent. They are public and writable, so they are read directly as well as
     * through the getters that throw on negative values.
     */
    public int TAB_PTT_INDEX;
    public int TAB_CUSTOM_1;
    public int TAB_CUSTOM_2;
    public int TAB_CUSTOM_3;
    /**
     * setupTabs sets it, like every other index, to -1 before it adds tabs. That lets the mailbox
     * branch of setupTabs tell whether the canned message tab is already in the pane.
     */
    public int TAB_SEND_MESSAGES_INDEX = -1;
    public int TAB_MANIFEST_INDEX;
    public int TAB_NEXT_STOP;
    public int TAB_MAILBOX_INDEX;
    public int TAB_HISTORY_INDEX;
    public int TAB_INFO_INDEX;
    public int TAB_MAP_INDEX;
    /**
     * Side result of isCurrentTabWhatsNext, which overwrites it only while the What's Next tab is
     * enabled in the config.
     */
    public boolean current_tab;
    /**
     * True after the PTT-not-activated dialog has been shown during the current visit to the PTT
     * tab. It is cleared when another tab is selected, so the dialog can appear again on the next
     * visit.
     */
    private boolean m_OnPTTTab;

     /**
      * Throws for both -1 and the initial -2. Example: with order "1,2", the manifest disabled and
      * What's Next enabled, the index goes to -1 and then to 0, so this returns 0. With order "2"
      * alone it stays -2 and this throws.
      */
     public final int getManifestTabIndex() throws TabNotFoundException {
        if (TAB_MANIFEST_INDEX < 0) {
            throw new TabNotFoundException();
        }
        return TAB_MANIFEST_INDEX;
    }

    public final int getNextStopTabIndex() throws TabNotFoundException {
        if (TAB_NEXT_STOP < 0) {
            throw new TabNotFoundException();
        }
        return TAB_NEXT_STOP;
    }
    

    public final int getCustomTab1Index() throws TabNotFoundException {
        if (TAB_CUSTOM_1 < 0) {
            throw new TabNotFoundException();
        }
        return TAB_CUSTOM_1;
    }

    public final int getCustomTab2Index() throws TabNotFoundException {
        if (TAB_CUSTOM_2 < 0) {
            throw new TabNotFoundException();
        }
        return TAB_CUSTOM_2;
    }

    public final int getCustomTab3Index() throws TabNotFoundException {
        if (TAB_CUSTOM_3 < 0) {
            throw new TabNotFoundException();
        }
        return TAB_CUSTOM_3;
    }

    public final int getPTTTabIndex() throws TabNotFoundException {
        if (TAB_PTT_INDEX < 0) {
            throw new TabNotFoundException();
        }
        return TAB_PTT_INDEX;
    }

    /**
     * Can return the same value as getMailboxTabIndex when What's Next is enabled, because both
     * indices then point at the one Messages tab.
     */
    public final int getSendMessagesTabIndex() throws TabNotFoundException {
        if (TAB_SEND_MESSAGES_INDEX < 0) {
            throw new TabNotFoundException();
        }
        return TAB_SEND_MESSAGES_INDEX;
    }

    public final int getMailboxTabIndex() throws TabNotFoundException {
        if (TAB_MAILBOX_INDEX < 0) {
            throw new TabNotFoundException();
        }
        return TAB_MAILBOX_INDEX;
    }

    public final int getHistoryTabIndex() throws TabNotFoundException {
        if (TAB_HISTORY_INDEX < 0) {
            throw new TabNotFoundException();
        }
        return TAB_HISTORY_INDEX;
    }

    public final int getInfoTabIndex() throws TabNotFoundException {
        if (TAB_INFO_INDEX < 0) {
            throw new TabNotFoundException();
        }
        return TAB_INFO_INDEX;
    }
    
    public final int getMapTabIndex() throws TabNotFoundException {
        if (TAB_MAP_INDEX < 0) {
            throw new TabNotFoundException();
        }
        return TAB_MAP_INDEX;
    }


    /**
     * A pane is created before resetAllTabs runs because resetAllTabs begins by removing the
     * listener from the existing pane and would hit a null field otherwise. resetAllTabs then
     * replaces this first pane with a fresh one.
     */
    private TabScreen() {
        super();
        setLayout(new BorderLayout());
        setScrollableY(false);

        createTabbedPanel();
        resetAllTabs();
    }

    public static TabScreen getInstance() {
        if (m_Instance == null) {
            m_Instance = new TabScreen();
        }
        return m_Instance;
    }

    /**
     * Replaces m_TabbedPnl with a new pane that has its tabs on top. It gives the default,
     * unselected and selected styles the same bold medium system font and subscribes this screen
     * to selection changes.
     */
    private void createTabbedPanel() {
        m_TabbedPnl = new TabbedPane(Component.TOP);
        Font font = Font.createSystemFontScaled(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        m_TabbedPnl.getStyle().setFont(font, false);
        m_TabbedPnl.getUnselectedStyle().setFont(font, false);
        m_TabbedPnl.getSelectedStyle().setFont(font, false);
        m_TabbedPnl.addTabsListener(this);
    }

    /**
     * Rebuilds the tab set from the current config. The listener is removed from the old pane
     * first so that pane stops calling selectionChanged. The cached canned message tab is detached
     * from its old parent so setupTabs can add it to the new pane. The new pane reaches the screen
     * only when build() is called afterwards, because this method does not add it to this
     * container.
     */
    public void resetAllTabs(){
        m_TabbedPnl.removeTabsListener(this);
        if (m_CannedMessageListTab != null && m_CannedMessageListTab.getParent() != null) {
            m_CannedMessageListTab.getParent().removeComponent(m_CannedMessageListTab);
        }
        createTabbedPanel();
        setupTabs();
    }

    // Adds the enabled tabs in the configured order and records the index of each one (-1 when absent)
    private void setupTabs() {
        // Counts only the tabs actually added. Each enabled branch stores the current count as its
        // index and then increments it, so positions follow the order string with the gaps of
        // disabled tabs closed up.
        int tabCount = 0;
        TAB_PTT_INDEX = TAB_CUSTOM_1 = TAB_CUSTOM_2 = TAB_CUSTOM_3 = -1;
        TAB_SEND_MESSAGES_INDEX = TAB_NEXT_STOP = TAB_MAILBOX_INDEX = -1;
        TAB_HISTORY_INDEX = TAB_INFO_INDEX = TAB_MAP_INDEX = -1;
        // -2 (not -1) so the What's Next branch only reacts to a disabled manifest token
        TAB_MANIFEST_INDEX = -2;
        StringTokenizer st = null;
        String tabIndex = "";
        MainAnchorPoint anchor = MainAnchorPoint.getAnchor();
        // The order string is split on commas, and each token has to be a plain integer:
        // Integer.parseInt throws NumberFormatException for anything else, including a padded
        // space, and nothing here catches it. Every number from 1 to 11 has a branch, other
        // numbers are skipped, and a repeated number runs its branch again.
        st = new StringTokenizer(MainAnchorPoint.getAnchor().getConfigData().getEnabledTabs().getTabOrder(), ",");
        while (st.hasMoreTokens()) {
            tabIndex = st.nextToken();

            // Token 1 is the manifest tab, which is built on the shared ManifestPane instance.
            if (Integer.parseInt(tabIndex) == 1) {
                if(anchor.getConfigData().getEnabledTabs().isManifestTabEnabled()) {
                    m_TabbedPnl.addTab(StringsText.manifest(), new ManifestTab());
                    TAB_MANIFEST_INDEX = tabCount++;
                }else{
                    TAB_MANIFEST_INDEX=-1;
                }
            } else if (Integer.parseInt(tabIndex) == 2) {
                if(anchor.getConfigData().getEnabledTabs().isWhatsNextTabEnabled()) {
                    // Sets the manifest index to position 0 whatever tab sits there. Home is at 0
                    // only when no tab was added before it; with order "3,1,2" the map is at 0 and
                    // Home is at 1.
                    if (TAB_MANIFEST_INDEX == -1) {
                        TAB_MANIFEST_INDEX = 0;
                   }
                    m_TabbedPnl.addTab("Home", new NextStopTab());
                    TAB_NEXT_STOP = tabCount++;
                }else{
                    TAB_NEXT_STOP=-1;
                }
            } else if (Integer.parseInt(tabIndex) == 3){
                // The map tab needs both its config flag and the anchor not reporting the map
                // screen as disabled. A skip is logged only when UI debug logging is on.
                if(anchor.getConfigData().getEnabledTabs().isMapTabEnabled() && !anchor.isMapScreenDisabled()){
                    m_TabbedPnl.addTab(StringsText.map(), new MapTab());
                    TAB_MAP_INDEX = tabCount++;
                }else{
                    if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0L) {
                                   RMLogger.getInstance().log(this, "map" +
                                           " screen has been disabled, skipping build",
                                           RMLogger.DEBUG_CAT_UI);
                           }
                    TAB_MAP_INDEX = -1;
                }
            } else if (Integer.parseInt(tabIndex) == 4) {
                if(anchor.getConfigData().getEnabledTabs().isInfoTabEnabled()) {
                    m_TabbedPnl.addTab(StringsText.info(), new InfoTab());
                    TAB_INFO_INDEX = tabCount++;
                }else{
                    TAB_INFO_INDEX=-1;
                }
            } else if (Integer.parseInt(tabIndex) == 9) {
                // Custom tabs 9, 10 and 11 each need their enabled flag plus a prompt string that
                // is non-null and non-empty. The label is the first extra-info entry when that
                // array exists and its first entry is non-empty; otherwise a fixed CONTROL 1, 2 or
                // 3 label is used.
                if(anchor.getConfigData().getEnabledTabs().isCustomTab1Enabled() && anchor.getTab1PromptsToAsk() != null && !anchor.getTab1PromptsToAsk().equals("")){
                    if(anchor.getTab1ExtraInfo() != null && anchor.getTab1ExtraInfo().length >= 1 && !anchor.getTab1ExtraInfo()[0].equals("")){
                        m_TabbedPnl.addTab(anchor.getTab1ExtraInfo()[0], new Tab1());
                    }else{
                        m_TabbedPnl.addTab("CONTROL 1", new Tab1());
                    }
                    TAB_CUSTOM_1 = tabCount++;
                }else{
                    TAB_CUSTOM_1=-1;
                }
            } else if (Integer.parseInt(tabIndex) == 10) {
                if(anchor.getConfigData().getEnabledTabs().isCustomTab2Enabled() && anchor.getTab2PromptsToAsk() != null && !anchor.getTab2PromptsToAsk().equals("")) {
                    if(anchor.getTab2ExtraInfo() != null && anchor.getTab2ExtraInfo().length >= 1 && !anchor.getTab2ExtraInfo()[0].equals("")){
                        m_TabbedPnl.addTab(anchor.getTab2ExtraInfo()[0], new Tab2());
                    }else{
                        m_TabbedPnl.addTab("CONTROL 2", new Tab2());
                    }
                    TAB_CUSTOM_2 = tabCount++;
                }else{
                    TAB_CUSTOM_2=-1;
                }
            }  else if (Integer.parseInt(tabIndex) == 11) {
                if(anchor.getConfigData().getEnabledTabs().isCustomTab3Enabled() && anchor.getTab3PromptsToAsk() != null && !anchor.getTab3PromptsToAsk().equals("")){
                    if(anchor.getTab3ExtraInfo() != null && anchor.getTab3ExtraInfo().length >= 1 && !anchor.getTab3ExtraInfo()[0].equals("")){
                        m_TabbedPnl.addTab(anchor.getTab3ExtraInfo()[0], new Tab3());
                    }else{
                        m_TabbedPnl.addTab("CONTROL 3", new Tab3());
                    }
                    TAB_CUSTOM_3 = tabCount++;
                }else{
                    TAB_CUSTOM_3=-1;
                }
            } else if (Integer.parseInt(tabIndex) == 8) {
                // PTT needs both the anchor's PTT switch and the PTT tab flag.
                if(anchor.isPTTEnabled() && anchor.getConfigData().getEnabledTabs().isPTTTabEnabled()){
                    m_TabbedPnl.addTab(StringsText.ptt(), new PTTTab());
                    TAB_PTT_INDEX = tabCount++;
                }else{
                    TAB_PTT_INDEX=-1;
                }
            } else if (Integer.parseInt(tabIndex) == 5){
                if(anchor.getConfigData().getEnabledTabs().isSendMessageTabEnabled()){
                    if (anchor.getConfigData().getEnabledTabs().isWhatsNextTabEnabled()) { // If the what's next tab is enabled, we won't
                                                                                          // have a separate Send message tab, so this overloads the
                                                                                          // Mailbox tab to show canned messages for sending.
                       m_TabbedPnl.addTab("Messages", getCannedMessageListTab());
                       // Storing the position as the mailbox index too means a later token 6 finds
                       // TAB_SEND_MESSAGES_INDEX already set and does not add a second Messages
                       // tab.
                       TAB_MAILBOX_INDEX = tabCount++;
                       TAB_SEND_MESSAGES_INDEX = TAB_MAILBOX_INDEX;
                    } else {
                       m_TabbedPnl.addTab(StringsText.sendMsg(), getCannedMessageListTab());
                       TAB_SEND_MESSAGES_INDEX = tabCount++;
                    }
                }else{
                    TAB_SEND_MESSAGES_INDEX=-1;
                }
            } else if (Integer.parseInt(tabIndex) == 6){
                // With What's Next off, token 6 adds a real mailbox. With it on, the canned
                // message tab stands in for the mailbox, and it is added here only if token 5 has
                // not already added it. Example: order "5,6" with both enabled adds one Messages
                // tab at 0 and leaves both indices at 0. Order "6" alone still adds Messages at 0.
                if(anchor.getConfigData().getEnabledTabs().isMailboxTabEnabled()){
                    if(!anchor.getConfigData().getEnabledTabs().isWhatsNextTabEnabled()) {
                       m_TabbedPnl.addTab(StringsText.mailbox(), new MailboxTab());
                       TAB_MAILBOX_INDEX = tabCount++;
                    } else {
                       RMLogger.getInstance().log(this, "Mailbox tab disabled due to " +
                                          "NextStop being enabled.", RMLogger.DEBUG_CAT_FLOW);
                       if (TAB_SEND_MESSAGES_INDEX == -1) {
                          m_TabbedPnl.addTab("Messages", getCannedMessageListTab());
                          TAB_MAILBOX_INDEX = tabCount++;
                       }
                       // Runs even when nothing was added in this branch, keeping the
                       // send-messages index equal to the mailbox index that token 5 stored.
                       TAB_SEND_MESSAGES_INDEX = TAB_MAILBOX_INDEX;
                    }
                }else{
                    TAB_MAILBOX_INDEX=-1;
                }
            } else if (Integer.parseInt(tabIndex) == 7){
                // History also needs a logon response that allows keeping history. While that
                // response is null the tab is skipped, and it appears only after a later
                // resetAllTabs once the response exists and allows it.
                if(anchor.getConfigData().getEnabledTabs().isHistoryTabEnabled() && anchor.getConfigData().getLogonResponse() != null
                        && anchor.getConfigData().getLogonResponse().isMaintainHistoryEnabled()){
                    m_TabbedPnl.addTab(StringsText.history(), new HistoryTab());
                    TAB_HISTORY_INDEX = tabCount++;
                } else {
                    if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0L) {
                          RMLogger.getInstance().log(this, "history" +
                                   " screen has been disabled, skipping build",
                                   RMLogger.DEBUG_CAT_UI);
                    }
                    TAB_HISTORY_INDEX = -1;
                }
            }
        }
    }

    /**
     * Turns the component off and paints both its foreground and its background gray in its
     * default style, so the text no longer stands out from its background. Other style states are
     * left as they were.
     */
    public void setDisabledTabStyle(Component component){
        component.setEnabled(false);
        Style style = component.getStyle();
        style.setFgColor(Color.GRAY);
        style.setBgColor(Color.GRAY);
    }


    /**
     * Each inner tab wraps one pane through Tab.build. The manifest and What's Next tabs use their
     * panes' shared instances, so every rebuild places the same pane objects into new tabs.
     */
    public class ManifestTab extends Tab{
         public ManifestTab() {
             super();
             build(ManifestPane.getInstance());
         }
    }

    public class NextStopTab extends Tab{
         public NextStopTab() {
             super();
             build(WhatsNextPane.getInstance());
         }
    }

    /**
     * Builds a prompt pane from the anchor's tab 1 prompt string, and setupTabs constructs it only
     * after checking that the string is non-null and non-empty. Tab2 and Tab3 do the same with
     * their own prompts and pass 4 and 5 where this passes 3.
     */
    public class Tab1 extends Tab{
         public Tab1() {
             super();
             build(new PromptPaneNoLeftContainer(new PromptBook(MainAnchorPoint.getAnchor().getTab1PromptsToAsk()), 3));
         }
    }

    public class Tab2 extends Tab{
         public Tab2() {
             super();
             build(new PromptPaneNoLeftContainer(new PromptBook(MainAnchorPoint.getAnchor().getTab2PromptsToAsk()), 4));
         }
    }

    public class Tab3 extends Tab{
         private Tab3() {
             super();
             build(new PromptPaneNoLeftContainer(new PromptBook(MainAnchorPoint.getAnchor().getTab3PromptsToAsk()), 5));
         }
    }

    /**
     * Created only through getCannedMessageListTab, which keeps a single instance. Because that
     * one tab is reused, resetAllTabs detaches it from the old pane before setupTabs adds it
     * again.
     */
    public class CannedMessageListTab extends Tab{
         private CannedMessageListTab() {
             super();
             build(getCannedMessageListPane());
         }
    }

    /**
     * Lazily creates and caches the one canned message tab used by both the send-messages and the
     * mailbox branches of setupTabs.
     */
    public CannedMessageListTab getCannedMessageListTab() {
        if(m_CannedMessageListTab == null)
            m_CannedMessageListTab = new CannedMessageListTab();

        return m_CannedMessageListTab;
    }

    /**
     * Lazily created and kept across rebuilds, like the info and PTT panes, so resetAllTabs reuses
     * the same objects. The mailbox, history, map and custom-tab panes are created anew by their
     * tab constructors.
     */
    public CannedMessageListPane getCannedMessageListPane() {
        if (m_CannedMessageListPane == null) {
            m_CannedMessageListPane = new CannedMessageListPane();
        }
        return m_CannedMessageListPane;
    }

    public InfoPane getInfoPane() {
        if (m_InfoPane == null) {
            m_InfoPane = new InfoPane();
        }
        return m_InfoPane;
    }



    public class MailboxTab extends Tab{
         private MailboxTab() {
             super();
             build(new MailBoxPane());
         }
    }

    public class HistoryTab extends Tab{
        private HistoryTab() {
            super();
            build(new ManifestHistoryPane());
        }
    }

    public class InfoTab extends Tab{
        private InfoTab(){
            super();
            build(getInfoPane());
        }
    }

    public class MapTab extends Tab{
        private MapTab() {
            build(new MapPane());
        }
    }

    public class PTTTab extends Tab{
        private PTTTab() {
            super();
            build(getPTTPane());
        }
    }

    /**
     * selectionChanged reaches this pane through the field rather than through the tab. Since
     * PTTTab is built from this method, the field is already set by the time a PTT tab can be
     * selected.
     */
    public PTTPane getPTTPane(){
        if(m_PTTPane == null){
            m_PTTPane = new PTTPane();
        }

        return m_PTTPane;
    }

    /**
     * Static access to the current pane. After resetAllTabs it returns the new pane even before
     * build() puts that pane on screen.
     */
    public static TabbedPane getTabbedPane(){
        return getInstance().m_TabbedPnl;
    }


    /**
     * Looks up the selected position through getTab. A NullPointerException along the way is
     * logged under the error flag and turned into TabNotFoundException, which selectionChanged
     * catches.
     */
    public static Tab getCurrentTab() throws TabNotFoundException {
        try {
            return getTab(getInstance().m_TabbedPnl.getSelectedIndex());
        } catch (NullPointerException e) {
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0L) {
                RMLogger.getInstance().log(TabScreen.class, "Tab not found: " + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
            }
            throw new TabNotFoundException();
        }
    }

     /**
      * Compares the selected position with TAB_NEXT_STOP only while the What's Next tab is
      * enabled. If that tab is missing from the order string, the getter throws, the result is
      * false and the cause is logged under the flow flag. The answer is also stored in
      * current_tab.
      */
     public boolean isCurrentTabWhatsNext() {
        if (MainAnchorPoint.getAnchor().getConfigData().getEnabledTabs().isWhatsNextTabEnabled()) {
            try {
              current_tab = getTabbedPane().getSelectedIndex() == getNextStopTabIndex();
            } catch (Exception e) {
              current_tab = false;
              if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L) {
                RMLogger.getInstance().log(this, "Not currently in WhatsNextTab during Perform/Arrive/Depart: " + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_FLOW);
              }
            }
            return current_tab;
        }
        return false;
     }

     /**
      * Casts the component at the given position to Tab, which holds because setupTabs adds only
      * Tab subclasses. Only a NullPointerException becomes TabNotFoundException; any other
      * exception from the lookup reaches the caller unchanged.
      */
     public static Tab getTab(int index) throws TabNotFoundException {
        try {
            return (Tab) getInstance().m_TabbedPnl.getTabComponentAt(index);
        } catch (NullPointerException e) {
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0L) {
                RMLogger.getInstance().log(TabScreen.class, "Tab not found: " + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
            }
            throw new TabNotFoundException();
        }
    }

    /**
     * Does no range check of its own. A position taken from one of the index getters is never
     * negative, because those getters throw for absent tabs.
     */
    public void switchTab(int index) throws TabNotFoundException {
        m_TabbedPnl.setSelectedIndex(index);
    }


    /**
     * Lays the screen out from scratch. The overridden removeAll also takes this screen out of its
     * parent, so after build it has to be added to a parent again before it shows. The status bar
     * is built before it is placed north, and whatever pane m_TabbedPnl holds at that moment goes
     * in the center.
     */
    public void build() {
        removeAll();
        getStatusBarContainer().build();
        addComponent(BorderLayout.NORTH, getStatusBarContainer());
        addComponent(BorderLayout.CENTER, m_TabbedPnl);
    }

    public StatusBarContainer getStatusBarContainer() {
        if (m_StatusBarContainer == null) {
            m_StatusBarContainer = new StatusBarContainer();
        }
        return m_StatusBarContainer;
    }

    /**
     * Runs the shared steps first, then one step per pane type. Each step has its own try, so a
     * TabNotFoundException only logs, and the later steps and the final UIController call still
     * run.
     */
    public void selectionChanged(int oldSelected, int newSelected) {
       // Open QR scan views are dropped only on a real change of tab, not when the same position
       // is reported again.
       if (QRScanViewHandler.getInstance().isCreated() && oldSelected != newSelected) { // If we've switched tabs
          QRScanViewHandler.getInstance().removeViews();
       }

        UIController.getInstance().notifyTabChanged();
        try {
           // if switching to manifest, refresh the list
           if (getCurrentTab().getContainer() instanceof ManifestPane) {
              // The manifest table gets a fresh List of the record manager's ordered active end
              // points each time this tab is shown, and its list is then given focus.
              ManifestTable.getInstance().setList(new List(MUW_RecordManager.getInstance().getOrderedActiveEndPoints()));
              ManifestTable.getInstance().getManifestList().setFocus(true);
              ManifestTable.getInstance().getManifestList().requestFocus();
           }
        } catch (TabNotFoundException tnfe) {
           if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0L) {
              RMLogger.getInstance().log(this, tnfe.getClass().getSimpleName() + " could not refresh manifest tab.  it is disabled.\n"
                                                  + UsefulTools.getExceptionStackTrace(tnfe), RMLogger.DEBUG_CAT_ERROR);
           }
        }

        try{
            //focus the history list
            if(getCurrentTab().getContainer() instanceof ManifestHistoryPane){
                ManifestHistoryTable.getInstance().getManifestList().setFocus(true);
                ManifestHistoryTable.getInstance().getManifestList().requestFocus();
            }
         } catch (TabNotFoundException tnfe) {
             if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0L) {
                RMLogger.getInstance().log(this, tnfe.getClass().getSimpleName() + " could not refresh history tab.  it is disabled.\n"
                                                    + UsefulTools.getExceptionStackTrace(tnfe), RMLogger.DEBUG_CAT_ERROR);
             }
         }

        try{
            //refresh the map
            if(getCurrentTab().getContainer() instanceof MapPane){
                // The map pane is handled as a LeftButtonPane: its left and central containers are
                // rebuilt and then revalidated so the new content is laid out when the tab opens.
                LeftButtonPane pane = ((LeftButtonPane)getCurrentTab().getContainer());
                pane.getLeftContainer().build();
                pane.getLeftContainer().revalidate();
                pane.getCentralContainer().build();
                pane.getCentralContainer().revalidate();
           }
         } catch (TabNotFoundException tnfe) {
             if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0L) {
               RMLogger.getInstance().log(this, tnfe.getClass().getSimpleName() + " could not refresh map tab.  it is disabled.\n"
                       + UsefulTools.getExceptionStackTrace(tnfe), RMLogger.DEBUG_CAT_ERROR);
           }
         }

        try{
            //refresh the information
            if(getCurrentTab().getContainer() instanceof InfoPane){
                InfoPane pane = (InfoPane)getCurrentTab().getContainer();
                // A failure in this step is logged through the error method with no flag check,
                // unlike the other steps.
                pane.checkSwapAndRebuild();
            }
         } catch (TabNotFoundException tnfe) {
             RMLogger.getInstance().e(this, tnfe.getClass().getSimpleName() + " could not refresh map tab.  it is disabled.\n"
                       + UsefulTools.getExceptionStackTrace(tnfe));
         }

        //Check PTT and show a dialog if needed

        try{
            if(getCurrentTab().getContainer() instanceof PTTPane){
                // The dialog appears only on the first selection of the PTT tab while ESChat is
                // not activated. The flag then stops it from repeating, and the two buttons on the
                // cached PTT pane are disabled.
                if(!ESChatBridge.getInstance().isActivated() && !m_OnPTTTab){
                   UIController.getInstance().showOKDialog("PTT", "PTT is not activated.");
                   m_OnPTTTab = true;
                   m_PTTPane.disablePRTTButton();
                   m_PTTPane.disableRTTButton();
                }
            }else{
                // Leaving the PTT tab clears the flag, so coming back while PTT is still not
                // activated shows the dialog again.
                m_OnPTTTab = false;
            }
        } catch (TabNotFoundException tnfe) {
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0L) {
                RMLogger.getInstance().log(this, tnfe.getClass().getSimpleName() + " could not refresh ptt tab.  it is disabled.\n"
                                                    + UsefulTools.getExceptionStackTrace(tnfe), RMLogger.DEBUG_CAT_ERROR);
            }
        }

        //add left button panel clock to updateable list
        try{
           // Runs for every pane that extends LeftButtonPane, registering its left container's
           // clock with ClockManager each time such a tab is selected.
           if(getCurrentTab().getContainer() instanceof LeftButtonPane){
              LeftButtonPane pane = (LeftButtonPane)getCurrentTab().getContainer();
              ClockManager.registerLeftPanelClock(pane.getLeftContainer().getClock());
           }
         } catch (TabNotFoundException tnfe) {
             if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0L) {
               RMLogger.getInstance().log(this, tnfe.getClass().getSimpleName() + " could not register clock " +
            		   "with current tab.  it is disabled.\n"
                       + UsefulTools.getExceptionStackTrace(tnfe), RMLogger.DEBUG_CAT_ERROR);
           }
         }

        UIController.getInstance().theAndroidJediMindTrick();
     }

    /**
     * Detaches this screen from its parent before clearing its own children, so any caller of
     * removeAll, not only build, leaves the screen out of the component tree.
     */
    public void removeAll() {
        removeFromParent();
        super.removeAll();
    }
}
