/*
 * Keeps an ordered queue of alerts and shows them one at a time in a GenericAlertDialog, tracking
 * the current alert and the last dialog built. It registers itself once with the mail list model,
 * so each newly added dispatch message flagged as popup becomes an alert appended to the queue.
 * Additions notify the open dialog and, when the lock controller is not locked, can bring up the
 * head of the queue. Navigation wraps at both ends, and each switch disposes the visible dialog
 * and builds a new one.
 */
package com.quatelin.mdcclient.ui.alert;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.objects.MailListModel;
import com.quatelin.mdcclient.permanentstorage.mailmessages.AbstractMailMessageDO;
import com.quatelin.mdcclient.permanentstorage.mailmessages.DispatchMessageDO;
import com.quatelin.mdcclient.ui.UIController;
import com.sun.lwuit.events.DataChangedListener;
import com.sun.lwuit.layouts.BorderLayout;

import java.util.LinkedList;

public class AlertController  implements com.sun.lwuit.events.DataChangedListener {
	/**
	 * Created on the first getInstance call, without synchronization, and never reset.
	 */
	private static AlertController m_Instance;
	
	/**
	 * Alert defines no equals, so contains and indexOf here match by identity: two alerts with the
	 * same title and body are both queued.
	 */
	private LinkedList<Alert> m_AlertList = new LinkedList<Alert>();
	/**
	 * The alert being shown or about to be shown; showNext and showPrev step from its index.
	 */
	private Alert m_CurrentAlert;
	/**
	 * The last dialog built; it may be disposed yet still referenced, which is why callers test
	 * isVisible and not only null.
	 */
	private GenericAlertDialog m_CurrentMailBoxDispatchDialog;
	private RMLogger m_RMLogger;
	
	private AlertController() {
		m_RMLogger = RMLogger.getInstance();
	}
	
	/**
	 * Registration as a data listener happens only on first creation, so each mail list addition
	 * reaches this controller once.
	 */
	public static AlertController getInstance() {
		if (m_Instance == null) {
			m_Instance = new AlertController();
			MailListModel.getInstance().addDataChangedListener(m_Instance);
		}
		
		return m_Instance;
	}

	/**
	 * Returns the zero-based position, or -1 plus a flow log line when absent; GenericAlertDialog
	 * uses -1 to skip its title and count.
	 */
	public int indexOf(Alert alert) {
		if (m_AlertList.contains(alert)) {
			return m_AlertList.indexOf(alert);
		} else {
			if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
				m_RMLogger.log(this, "Failed to find message in alert list.", RMLogger.DEBUG_CAT_FLOW);
			}
			return -1;
		}
	}
	
	/**
	 * Add an alert to the tail of list
	 */
	public void addToTail(String title, String body) {
		addToTail(new Alert(title, body));
	}
	
	/**
	 * The same instance is never queued twice. An alert added to an empty queue becomes current,
	 * giving navigation a valid starting point.
	 */
	public void addToTail(Alert alert) {
		if (!m_AlertList.contains(alert)) {
			if (m_AlertList.isEmpty()) {
				m_CurrentAlert = alert;
			}

			m_AlertList.addLast(alert);
			
			if (m_CurrentMailBoxDispatchDialog != null) {
				// Passes the type ADDED with the new alert's index; after adding to two alerts the
				// index is 2.
				m_CurrentMailBoxDispatchDialog.dataChanged(DataChangedListener.ADDED, m_AlertList.size() - 1);
			}

			// While locked, the alert only waits in the queue; displayAlerts can show it later.
			if (!UIController.getInstance().getLockController().isLocked()) {
				//If alert is initialized and visible don't disturb the driver
				if ((m_CurrentMailBoxDispatchDialog == null) || (!m_CurrentMailBoxDispatchDialog.isVisible())) {
					getInstance().showFirst();
				}
			}
		}
	}
	 
	/**
	 * Add an alert to the head of list
	 */
	public void addToHead(String title, String body) {
		addToHead(new Alert(title, body));
	}	
	
	/**
	 * Makes the new alert current and disposes any visible dialog at once, so a head alert
	 * preempts whatever is showing.
	 */
	public void addToHead(Alert alert) {
		if (!m_AlertList.contains(alert)) {
			m_CurrentAlert = alert;
			if (m_CurrentMailBoxDispatchDialog != null && m_CurrentMailBoxDispatchDialog.isVisible()) {
				m_CurrentMailBoxDispatchDialog.dispose();
			}
			m_CurrentMailBoxDispatchDialog = new GenericAlertDialog(m_CurrentAlert);
					
			m_AlertList.addFirst(alert);
			

			if (m_CurrentMailBoxDispatchDialog != null) {
				m_CurrentMailBoxDispatchDialog.dataChanged(DataChangedListener.ADDED, m_AlertList.size() - 1);
			}

			if (!UIController.getInstance().getLockController().isLocked()) {
				getInstance().showFirst();
			}
		}
	}
	
	/**
	 * Null and unqueued alerts are ignored. The index is read before removal so the dialog is told
	 * the position the alert held; m_CurrentAlert is left unchanged.
	 */
	public void remove(Alert alert) {
		if (alert != null && m_AlertList.contains(alert)) {
			int index = m_AlertList.indexOf(alert);
			m_AlertList.remove(alert);
			if (m_CurrentMailBoxDispatchDialog != null) {
				m_CurrentMailBoxDispatchDialog.dataChanged(DataChangedListener.CHANGED, index);
			}
		}
	}
	
	/**
	 * Out-of-range indices, including negatives, are ignored.
	 */
	public void remove(int arrayIndex) {
		if (arrayIndex >= 0 && arrayIndex < m_AlertList.size()) {
			m_AlertList.remove(arrayIndex);
			if (m_CurrentMailBoxDispatchDialog != null)
				m_CurrentMailBoxDispatchDialog.dataChanged(DataChangedListener.CHANGED, arrayIndex);
		}
	}
	
	public int size() {
		return m_AlertList.size();
	}
	
	/**
	 * Shows the head only when no dialog is visible, so an alert being read is not replaced; the
	 * current alert is reset to the head.
	 */
	protected void showFirst() {
		if (!m_AlertList.isEmpty() && !(m_CurrentMailBoxDispatchDialog != null && m_CurrentMailBoxDispatchDialog.isVisible())) {
			m_CurrentAlert = m_AlertList.getFirst();
			if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
				m_RMLogger.log(this, "ShowFirst - Displaying alert: "
				+ m_CurrentAlert.toString(), RMLogger.DEBUG_CAT_FLOW);
			} 
			buildAndShow();
		} else if (!m_AlertList.isEmpty()) {
			if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
				m_RMLogger.log(this, "Alert/dialog queue is empty,  nothing to show.",
				RMLogger.DEBUG_CAT_FLOW);
			}
		}
	}
	
	/**
	 * Advances one place, or wraps to the head when the current alert is last or no longer queued.
	 * E.g. with three alerts and current at index 2, index 0 is shown; after OK removes the
	 * current alert, indexOf gives -1 and the head is shown.
	 */
	protected void showNext() {
		if (!m_AlertList.isEmpty()) {
			/** Switch to the next dialog is possible */	
			int currentDialogIndex = m_AlertList.indexOf(m_CurrentAlert);
			if (currentDialogIndex >= 0 && m_AlertList.size() > (currentDialogIndex + 1)) {
				m_CurrentAlert = m_AlertList.get(currentDialogIndex + 1);				
			} else {
				m_CurrentAlert = m_AlertList.getFirst();
			}
			if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
				m_RMLogger.log(this, "showNext - Displaying alert: "
				+ m_CurrentAlert.toString(), RMLogger.DEBUG_CAT_FLOW);				
			}
			buildAndShow();
		} else {
			if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
				m_RMLogger.log(this, "showNext - nothing to show.", RMLogger.DEBUG_CAT_FLOW);				
			}
		}
	}
	
	/**
	 * Steps back one; at index 0, or when the current alert is gone (-1 - 1 = -2), wraps to the
	 * last. E.g. current at 0 in a queue of three shows index 2.
	 */
	protected void showPrev() {
		if (!m_AlertList.isEmpty()) {
			/** Switch to the previous alert, wrapping around to the last one */	
			int currentDialogIndex = m_AlertList.indexOf(m_CurrentAlert);
			if (currentDialogIndex - 1 >= 0) {
				m_CurrentAlert = m_AlertList.get(currentDialogIndex - 1);				
			} else {
				m_CurrentAlert = m_AlertList.getLast();
			}			

			if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
				m_RMLogger.log(this, "showPrev -Displaying alert: "
						+ m_CurrentAlert.toString(), RMLogger.DEBUG_CAT_FLOW);				
			}
			buildAndShow();
		} else {
			if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
				m_RMLogger.log(this, "showPrev - nothing to show.", RMLogger.DEBUG_CAT_FLOW);				
			}
		}
	}
	
	/**
	 * With a built but hidden dialog, re-shows it, first removing its alert and building a fresh
	 * dialog if that alert has left the queue. Otherwise falls back to showFirst, which does
	 * nothing while a dialog is visible.
	 */
	public void displayAlerts() throws Exception {
		if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
			m_RMLogger.log(this, "displayAlerts: " + m_AlertList.size(), RMLogger.DEBUG_CAT_FLOW);				
		}
		if (!m_AlertList.isEmpty()) {
			if (m_CurrentMailBoxDispatchDialog != null && !m_CurrentMailBoxDispatchDialog.isVisible()) {
				
				if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
					m_RMLogger.log(this, "displayAlerts - currentDialog: "
							+ m_CurrentMailBoxDispatchDialog.toString() + " m_AlertList.size: " + m_AlertList.size(), RMLogger.DEBUG_CAT_FLOW);				
				}
								
				if (indexOf(m_CurrentMailBoxDispatchDialog.getAlert()) < 0) {
					m_CurrentMailBoxDispatchDialog.removeAlert();
					buildAndShow();
				}
				m_CurrentMailBoxDispatchDialog.showPacked(BorderLayout.CENTER, false);

			} else {
				if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
					m_RMLogger.log(this, "displayAlerts - showFirst", RMLogger.DEBUG_CAT_FLOW);				
				}
				showFirst();
			}
		}
	}
	
	private void buildAndShow() {
		// Dispose the visible dialog and always build a fresh one for the current alert
		if (m_CurrentMailBoxDispatchDialog != null 
				&& m_CurrentMailBoxDispatchDialog.isVisible()) {

			if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
				m_RMLogger.log(this, "buildAndShow - disposing currentDilog"
						+ m_CurrentMailBoxDispatchDialog.toString(), RMLogger.DEBUG_CAT_FLOW);				
			}
			
			m_CurrentMailBoxDispatchDialog.dispose();
		}
		m_CurrentMailBoxDispatchDialog = new GenericAlertDialog(m_CurrentAlert);
		// build reads the queue size and the alert's index, so it must run after the list has been
		// updated.
		m_CurrentMailBoxDispatchDialog.build();

		if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
			m_RMLogger.log(this, "buildAndShow -created new dialog and" +
					" displaying it: " + m_CurrentMailBoxDispatchDialog.toString(), RMLogger.DEBUG_CAT_FLOW);				
		}
		
		m_CurrentMailBoxDispatchDialog.showPacked(BorderLayout.CENTER, false);		
	}

	/**
	 * Only ADDED is handled, and its index refers to the mail list model, not to the alert queue.
	 */
	public void dataChanged(int type, int index) {
		switch (type) {
		case com.sun.lwuit.events.DataChangedListener.ADDED:			
			//play add message sound
			MainAnchorPoint.getAnchor().getRMMobileActivity().playBeep();
			
			AbstractMailMessageDO mailMessage = (AbstractMailMessageDO) MailListModel.getInstance().getItemAt(index);
			if (mailMessage instanceof DispatchMessageDO) {
				DispatchMessageDO dispatchMessage = (DispatchMessageDO) mailMessage;

				if (dispatchMessage.isPopup()) {
					Alert alert = new Alert(dispatchMessage);

					if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
						m_RMLogger.log(this, "Dispatch alert getting added: "
						+ alert.toString(), RMLogger.DEBUG_CAT_FLOW);				
					}

					AlertController.getInstance().addToTail(alert);

					/* Mark message as read */
					if (mailMessage.isUnread()) {
						mailMessage.markAsRead();
						MailListModel.getInstance().notifyChanged(mailMessage);
					}
				}
			}
		
			break;
		}
	}
	
}
