/*
 * Shows the shared mail list model as a vertical LWUIT list in the central container, with view,
 * delete and, when the What's Next tab is on, canned message buttons in the left container. The
 * pane registers on the model singleton for data and selection events and rebuilds its containers
 * when they fire. Button presses reach actionPerformed, which reads the list's current selection.
 * The containers must be set before the list is created, because the renderer takes the central
 * container.
 */
package com.quatelin.mdcclient.ui.components.containers.panes;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.objects.MailListModel;
import com.quatelin.mdcclient.lib.resources.ButtonText;
import com.quatelin.mdcclient.permanentstorage.mailmessages.AbstractMailMessageDO;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.containers.CentralContainer;
import com.quatelin.mdcclient.ui.components.containers.DisplayContainer;
import com.quatelin.mdcclient.ui.components.containers.LeftContainer;
import com.quatelin.mdcclient.ui.components.dialogs.MailDialog;
import com.quatelin.mdcclient.ui.components.renderers.listcell.MailBoxItemRenderer;
import com.sun.lwuit.List;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.DataChangedListener;
import com.sun.lwuit.events.SelectionListener;

/**
 * 
 * This class displays a list of messages from the mail list model, drawn by
 * the mail box item renderer.
 * <p>
 * These are the buttons displayed by this class: view, delete and, when the
 * What's Next tab is on, canned message.
 */
public class MailBoxPane extends LeftButtonPane implements SelectionListener, DataChangedListener
{
    private MailBoxItemRenderer m_ListItemRenderer;
    /**
     * Null until the constructor's last step, so every reader checks it or runs only after
     * construction.
     */
    private List                m_MessageList = null;

    @Override
    public void selectionChanged(int oldSelected, int newSelected){
        // A selection change rebuilds only the buttons; the list itself is left as it is.
        getLeftContainer().build();
        getLeftContainer().revalidate();
    }

    @Override
    public void dataChanged(int type, int index){
        // Both containers are rebuilt because the model may have become empty or non-empty. For
        // example, deleting the last mail leaves size 0, so the central build adds nothing.
        getCentralContainer().build();
        getCentralContainer().revalidate();
        getLeftContainer().build();
        getLeftContainer().revalidate();
    }

    public MailBoxPane()
    {
        super(false);
        setLeftContainer(new MailBoxLeftContainer());
        setCentralContainer(new MailBoxCentralContainer());
        setActionListener(this);
        // Listeners are registered before the list exists; an event in that window finds a null
        // list and the central build adds nothing.
        MailListModel.getInstance().addDataChangedListener(this);
        MailListModel.getInstance().addSelectionListener(this);
        // Must follow setCentralContainer, since the renderer is built with getCentralContainer().
        m_MessageList = createMessageList();
    }

    /**
     * This method shows the given mail in a dialog.
     * <p>
     * The mail must be in the mail list model. If it was unread, it is marked
     * as read and the model is notified of the change.
     */
    public void viewMessage(AbstractMailMessageDO mail){
        // Nothing is shown unless the model is non-empty and holds this mail.
        if ((m_MessageList != null) && (!MailListModel.getInstance().isEmpty()) && MailListModel.getInstance().contains(mail)){
            int location = MailListModel.getInstance().indexOf(mail);
            if (location >= 0){
                MailDialog dialog = new MailDialog(mail);
                dialog.build();
                // With modal set to false the call returns at once, so the mail is marked read as
                // soon as it opens, not when it closes.
                dialog.showPacked("Center", false);
                if (mail.isUnread() == true){
                    mail.markAsRead();
                    // Lets the model report the changed read state to its listeners.
                    MailListModel.getInstance().notifyChanged(mail);
                }
            }
        }
    }

    /**
     * This method handles a view button press by showing the currently
     * selected message, if there is one.
     */
    private void viewMessagePressed(){
        if ((m_MessageList != null) && (!MailListModel.getInstance().isEmpty()) && (m_MessageList.getSelectedItem() != null)){
            viewMessage((AbstractMailMessageDO)m_MessageList.getSelectedItem());
        }
    }

    private List createMessageList(){
        // Testing the category bit first skips the log call when info logging is off.
        if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0L){
            RMLogger.getInstance().log(this, "createMessageList - Test the vector and them build the TableItem.",
                    RMLogger.DEBUG_CAT_INFO);
        }
        m_MessageList = new List();
        m_MessageList.setModel(MailListModel.getInstance());
        // The renderer is kept in a field and draws each model item.
        m_ListItemRenderer = new MailBoxItemRenderer(getCentralContainer());
        m_MessageList.setRenderer(m_ListItemRenderer);
        m_MessageList.setOrientation(List.VERTICAL);
        return m_MessageList;
    }

    public int getSelectedMessageIndex(){
        // Valid only after construction, when the list has been created.
        return m_MessageList.getSelectedIndex();
    }

    public int getMessageListSize(){
        return m_MessageList.size();
    }

    @Override
    public void backPressed(){
    }

    /**
     * This method performs the action relative to any button event.
     */
    @Override
    public void actionPerformed(ActionEvent evt){
        // Locking on the pane makes button events run one at a time.
        synchronized (this){
            if (evt.getSource().equals(getLeftContainer().getButton0())){
                if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0L){
                    RMLogger.getInstance().log(this, "Processing action button/command.", RMLogger.DEBUG_CAT_UI);
                }
                viewMessagePressed();
            }
            else if (evt.getSource().equals(getLeftContainer().getButton5())){
                // Delete removes by the selected index, and only when there is a selection.
                if ((m_MessageList == null) || (MailListModel.getInstance().isEmpty()) || (m_MessageList.getSelectedItem() == null))
                    return;
                // remove selected MessageItem
                MailListModel.getInstance().removeItem(m_MessageList.getSelectedIndex());
            }
            else if (evt.getSource().equals(getLeftContainer().getButton2())){
                // The same config check as the left build, so a press is acted on only while the
                // button is shown.
                if (MainAnchorPoint.getAnchor().getConfigData().isWhatsNextTabOn())
                    UIController.getInstance().show(new CannedMessageListPane());
            }
        }
    }

    @Override
    public DisplayContainer onDismiss(){
        // No container is returned on dismiss.
        return null;
    }

    public class MailBoxCentralContainer extends CentralContainer
    {
        @Override
        public void build(){
            // Clearing first keeps repeated builds from adding the list twice; the list is added
            // only when the model has items.
            removeAll();
            if (m_MessageList != null && m_MessageList.getModel().getSize() > 0)
                addComponent(m_MessageList);
        }
    }

    public class MailBoxLeftContainer extends LeftContainer
    {
        @Override
        public void build(){
            // After the reset, button 2 keeps its reset state unless the What's Next tab is on.
            resetButtons();
            // View button
            MailBoxPane.this.getLeftContainer().setButton0Text(ButtonText.view());
            MailBoxPane.this.getLeftContainer().getButton0().setDefaultAttributes();
            // Delete button
            MailBoxPane.this.getLeftContainer().setButton5Text(ButtonText.delete());
            MailBoxPane.this.getLeftContainer().getButton5().setDefaultAttributes();
            // Canned message button
            if (MainAnchorPoint.getAnchor().getConfigData().isWhatsNextTabOn()){
                MailBoxPane.this.getLeftContainer().setButton2Text(ButtonText.cannedMessage());
                MailBoxPane.this.getLeftContainer().getButton2().setDefaultAttributes();
            }
        }
    }

    @Override
    public String getTitle(){
        // The title is a fixed literal.
        return "Mailbox";
    }
}
