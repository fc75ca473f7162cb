/*
 * Shows one alert in a dialog with a left button column and a central read-only text area, and
 * turns button presses into queue actions on AlertController. For a plain alert the first button
 * dismisses it; for a dispatch message the first two buttons can also send a yes, no or zero
 * response through the outbound message manager. The third and fourth buttons step backward and
 * forward through the queue. The controller notifies the dialog of queue changes so it can enable
 * or grey out those two buttons.
 */
package com.quatelin.mdcclient.ui.alert;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.objects.MailListModel;
import com.quatelin.mdcclient.permanentstorage.mailmessages.DispatchMessageDO;
import com.quatelin.mdcclient.ui.components.dialogs.LeftButtonDialog;
import com.quatelin.mdcclient.ui.components.labels.MediumLabel;
import com.quatelin.mdcclient.ui.components.textareas.RMTextArea;
import com.sun.lwuit.Font;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.plaf.Border;

public class GenericAlertDialog extends LeftButtonDialog implements com.sun.lwuit.events.DataChangedListener {
	
	/**
	 * Holds the "(n of m)" position text shown at the east of the title.
	 */
	private MediumLabel m_AlertCount = new MediumLabel("");

	private Alert m_Alert;
	
	public GenericAlertDialog(Alert alert) {
		super();
		
		this.m_Alert = alert;
		
		setLeftContainer(new AlertDialogLeftContainer());
		setCentralContainer(new AlertDialogCentralContainer());
	}

	/**
	 * Reads position and size from the controller at build time, e.g. index 1 in a queue of 3
	 * shows "(2 of 3)". If the alert is no longer queued, neither title nor count is added.
	 */
	public void build() {
		super.build();
			
		int alertItemNumber = AlertController.getInstance().indexOf(m_Alert);
		int alertSize = AlertController.getInstance().size();
		if (alertItemNumber >= 0) {
			m_AlertCount.setText("(" + (alertItemNumber + 1) + " of " + alertSize + ")");
			getTitleContainer().addComponent(BorderLayout.WEST, new MediumLabel(m_Alert.getTitle()));
			getTitleContainer().addComponent(BorderLayout.EAST, m_AlertCount);			
		} else {
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
				RMLogger.getInstance().log(this, "Failure to print index: Alert Dialog containing index # " 
						+ alertItemNumber + " should be removed.", RMLogger.DEBUG_CAT_FLOW);				
			}
		}
	}

	/**
	 * Called by AlertController after queue changes; the index argument is not used.
	 */
	public void dataChanged(int type, int index) {
		switch (type) {
		/** An item of the list has changed */
		case com.sun.lwuit.events.DataChangedListener.CHANGED:
			/* No action needed here */
			break;
		/** A new item was added to the list */
		case com.sun.lwuit.events.DataChangedListener.ADDED:
			/* enable prev - next buttons if more than one entry */
			if (AlertController.getInstance().size() > 1) {
				getLeftContainer().getButton2().setText("Prev");
				getLeftContainer().getButton3().setText("Next");
				getLeftContainer().getButton2().setDefaultAttributes();
				getLeftContainer().getButton3().setDefaultAttributes();
				build();
				revalidate();
			}
			/* falls through */

			/** A item was removed to the list */
		case com.sun.lwuit.events.DataChangedListener.REMOVED:
			/* disable prev - next buttons if only one entry */
			if (AlertController.getInstance().size() <= 1) {
				getLeftContainer().getButton2().setGreyedOutBtnAttributes();
				getLeftContainer().getButton3().setGreyedOutBtnAttributes();
				build();
				revalidate();
			}
			break;
		}
	}

	/**
	 * Button0 accepts or dismisses, Button1 rejects or deletes, Button2 and Button3 navigate.
	 * Every press ends by disposing this dialog; showNext and showPrev have by then built its
	 * replacement.
	 */
	public void actionPerformed(ActionEvent evt) {
		if (m_Alert.getMailMessage() == null) {
			if (evt.getSource().equals(getLeftContainer().getButton0())) {
				AlertController.getInstance().remove(m_Alert);
				AlertController.getInstance().showNext();
			}
			
			if (evt.getSource().equals(getLeftContainer().getButton1())) {

			}

			if (evt.getSource().equals(getLeftContainer().getButton2())) {
				AlertController.getInstance().showPrev();
			}

			if (evt.getSource().equals(getLeftContainer().getButton3())) {
				AlertController.getInstance().showNext();
			}
			
		} else { 
			if (evt.getSource().equals(getLeftContainer().getButton0())) {
				if (m_Alert.getMailMessage() instanceof DispatchMessageDO) {
					DispatchMessageDO dispatchMessage = (DispatchMessageDO) m_Alert.getMailMessage();
					// An unanswered yes/no message sends YES; any other response-required message
					// sends and records 0.
					if (dispatchMessage.isResponseRequired()) {
						/* Button is used for yes/no responses and no response already sent */
						if ((dispatchMessage.isYesNoResponse()) && (! dispatchMessage.isAnswered())) {
							MainAnchorPoint.getAnchor().getOutboundMsgMgr().enqueueDriverResponseMessage(DispatchMessageDO.YES, dispatchMessage);
							dispatchMessage.setAnswer(DispatchMessageDO.YES);
						} else {
							MainAnchorPoint.getAnchor().getOutboundMsgMgr().enqueueDriverResponseMessage(0, dispatchMessage);
							dispatchMessage.setAnswer(0);							
						}
					}
				}
						
				// The alert leaves the queue before showNext, so indexOf gives -1 and the head of
				// the remaining queue is shown.
				AlertController.getInstance().remove(m_Alert);
				AlertController.getInstance().showNext();
			}
			
			if (evt.getSource().equals(getLeftContainer().getButton1())) {
				if (m_Alert.getMailMessage() instanceof DispatchMessageDO) {
					DispatchMessageDO dispatchMessage = (DispatchMessageDO) m_Alert.getMailMessage();
					// An unanswered yes/no message sends NO; an answered or non-yes/no response
					// message is removed from the mail list instead. A dispatch message needing no
					// response is neither answered nor removed.
					if (dispatchMessage.isResponseRequired()) {
						/* Button is used for yes/no responses and no response already sent */
						if ((dispatchMessage.isYesNoResponse()) && (! dispatchMessage.isAnswered())) {
							MainAnchorPoint.getAnchor().getOutboundMsgMgr().enqueueDriverResponseMessage(DispatchMessageDO.NO, dispatchMessage);
							dispatchMessage.setAnswer(DispatchMessageDO.NO);
						} else {
							/* Delete message from display */
							MailListModel.getInstance().removeItem(m_Alert.getMailMessage());						
						}
					}
				} else {
					/* Delete message from display */
					MailListModel.getInstance().removeItem(m_Alert.getMailMessage());					
				}
				AlertController.getInstance().remove(m_Alert);
				AlertController.getInstance().showNext();
			}

			if (evt.getSource().equals(getLeftContainer().getButton2())) {
				AlertController.getInstance().showPrev();
			}

			if (evt.getSource().equals(getLeftContainer().getButton3())) {
				AlertController.getInstance().showNext();
			}
		}
		dispose();
	}
	
	/**
	 * Get the alert which was used to build and display this alert
	 * @return Alert
	 */
	public Alert getAlert() {
		return m_Alert;
	}
	
	public void removeAlert() {
		AlertController.getInstance().remove(m_Alert);
	}
	
	/**
	 * Labels buttons from the alert kind: OK for plain alerts, Yes and No for an unanswered yes/no
	 * dispatch, and OK for any other message.
	 */
	public class AlertDialogLeftContainer extends LeftButtonDialog.DialogLeftContainer {
		
		public AlertDialogLeftContainer() {
			super();
		}

		public void build() {
			
			
			if (m_Alert.getMailMessage() == null) {
				getButton0().setText("OK");
				getButton0().setDefaultAttributes();
				
				// Prev and Next are labelled only when more than one alert is queued; otherwise
				// they are left untouched here.
				if (AlertController.getInstance().size() > 1) {
					getButton2().setText("Prev");
					getButton3().setText("Next");
					getButton2().setDefaultAttributes();
					getButton3().setDefaultAttributes();
				}
			} else {
		        /* Determine if buttons on this alert */
		        if (m_Alert.getMailMessage() instanceof DispatchMessageDO) {
		        	DispatchMessageDO dispatchMessageDO = (DispatchMessageDO) m_Alert.getMailMessage();

		        	/* Add response buttons if configured */
		        	if (dispatchMessageDO.isResponseRequired()) {
		        		if (! dispatchMessageDO.isAnswered()) {
		        			if (dispatchMessageDO.isYesNoResponse()) {
		        				/* yes and no response buttons */
		        				getButton0().setText("Yes");
		        				getButton1().setText("No");
		        				getButton0().setDefaultAttributes();
		        				getButton1().setDefaultAttributes();
		        			} else {
		        				/* ok response button */
		        				getButton0().setText("OK");
		        				getButton0().setDefaultAttributes();        				
		        			}
		        		} else {
		        			/* ok response button */
		        			getButton0().setText("OK");
		        			getButton0().setDefaultAttributes();        				
		        		}
		        	} else {
		        		getButton0().setText("OK");
		        		getButton0().setDefaultAttributes();        				
		        	}
		        } else {
		        	/* Non-Dispatch message ok response button */
		        	getButton0().setText("OK");
		        	getButton0().setDefaultAttributes();
		        }
                
				if (AlertController.getInstance().size() > 1) {
					getButton2().setText("Prev");
					getButton3().setText("Next");
					getButton2().setDefaultAttributes();
					getButton3().setDefaultAttributes();
				}
			}
		}
	}

	public class AlertDialogCentralContainer extends LeftButtonDialog.DialogCentralContainer {
		
		public AlertDialogCentralContainer() {
			super();
		}

		/**
		 * Message text takes priority over the body; with neither, an empty text area is shown.
		 * Border and font are set on both the normal and unselected styles so the text looks the
		 * same in either state.
		 */
		public void build() {
			RMTextArea messageLabel = new RMTextArea();
			
			if (m_Alert.getMailMessage() != null) {
				messageLabel = new RMTextArea(m_Alert.getMailMessage().getMessageText());
			} else if (m_Alert.getBody() != null) {
				messageLabel = new RMTextArea(m_Alert.getBody());
			} 
			messageLabel.setEditable(false);
			messageLabel.setFocusable(false);
			messageLabel.getStyle().setBorder(Border.createEmpty());
			Font font = Font.createSystemFontScaled(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			messageLabel.getStyle().setFont(font, false);
			messageLabel.getUnselectedStyle().setBorder(Border.createEmpty());
			messageLabel.getUnselectedStyle().setFont(font, false);
			addComponent(messageLabel);
		}
	}
	
}
