/*
 * Shows the selected current manifest item as read-only text and lets the user step through the
 * manifest, jump to the second leg, or go back. Each central build takes its content from the
 * ManifestTable singleton's selection. The left container decides which buttons are live. When the
 * logon response restricts the visible manifest, next and previous are enabled only if the
 * neighbouring endpoint qualifies. Button handlers change the table selection, then rebuild and
 * revalidate both containers.
 */
package com.quatelin.mdcclient.ui.components.containers.panes;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.lib.resources.ButtonText;
import com.quatelin.mdcclient.lib.resources.StringsText;
import com.quatelin.mdcclient.ui.ManifestTable;
import com.quatelin.mdcclient.ui.TabScreen;
import com.quatelin.mdcclient.ui.components.containers.CentralContainer;
import com.quatelin.mdcclient.ui.components.containers.DisplayContainer;
import com.quatelin.mdcclient.ui.components.containers.LeftContainer;
import com.sun.lwuit.TextArea;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.plaf.Border;

public class ManifestItemDetailsPane extends LeftButtonPane {
	private TextArea m_DetailTxt;
	/**
	 * Holds what getTitle returns; build replaces it with an endpoint's extra title when one is
	 * present.
	 */
	private String m_Title = StringsText.manifestDetails();
    /**
     * Turns true on the first getTitle call; from then on, build also calls setTitle with the
     * extra title.
     */
    private boolean m_TitleSet = false;
    /**
     * When true, the left column offers only an OK button in slot 5, which dismisses the pane just
     * as back does.
     */
    private boolean m_OkOnly = false;

	public ManifestItemDetailsPane() {
		super(false);
	    setLeftContainer(new ManifestItemDetailsPaneLeftContainer());
    	setCentralContainer(new ManifestItemDetailsPaneCentralContainer());
    	m_OkOnly = false;
  	}

	public ManifestItemDetailsPane(boolean onlyOkButton) {
		super(false);
	    setLeftContainer(new ManifestItemDetailsPaneLeftContainer());
    	setCentralContainer(new ManifestItemDetailsPaneCentralContainer());
    	m_OkOnly = onlyOkButton;
  	}

	
	public class ManifestItemDetailsPaneCentralContainer extends CentralContainer {
		public ManifestItemDetailsPaneCentralContainer() {
			m_DetailTxt = new TextArea(250, 250, TextArea.ANY);
		}

		public void build() {
			// Detaches the shared text area before re-adding it, since every navigation rebuilds
			// this same container.
			m_DetailTxt.removeFromParent();
			m_DetailTxt.setEditable(false);
	    	m_DetailTxt.getStyle().setBorder(Border.createEmpty());
	    	m_DetailTxt.getSelectedStyle().setBorder(Border.createEmpty());
	    	m_DetailTxt.getUnselectedStyle().setBorder(Border.createEmpty());
			ManifestUnitOfWorkDO muw = ManifestTable.getInstance().getSelectedMUW();
			AddressDO endpoint = ManifestTable.getInstance().getSelectedEndPt();

			if(muw != null && endpoint != null)
			{
				if(muw.isNoDetail())
				{
					String detail = "";
					if((endpoint.getExtraTitle().length() > 0) || (endpoint.getExtraDetail().length() > 0))
					{
						if(endpoint.getExtraTitle().length() > 0)
						{
							// Stored even before the title has been read, so the first getTitle
							// returns the extra title instead of the default string.
							m_Title = endpoint.getExtraTitle();
                            if(m_TitleSet)
                            {
    							setTitle(endpoint.getExtraTitle());
                            }
							detail += endpoint.getExtraTitle();
						}

						if(endpoint.getExtraDetail().length() > 0)
						{
							if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
					    	{
					    		RMLogger.getInstance().log(this, "Extra Title: " +
			    						endpoint.getExtraTitle() +
			    						"\nExtra detail: " + endpoint.getExtraDetail(),
			    						RMLogger.DEBUG_CAT_FLOW);
					    	}

							// A blank line separates title and detail; with no title, the text
							// begins with two newlines.
							detail += "\n\n" + endpoint.getExtraDetail();
						}
					}
					m_DetailTxt.setText(detail);
				}
				else
				{

					m_DetailTxt.setText(muw.getDetailString(endpoint));

				}
			}
			else
			{
				m_DetailTxt.setText("");
			}


			addComponent(m_DetailTxt);


    		if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
			{
    			RMLogger.getInstance().log(this, "m_centralContainer created", RMLogger.DEBUG_CAT_FLOW);
			}
		}
	}

	public class ManifestItemDetailsPaneLeftContainer extends LeftContainer {
		public void build() {
			resetButtons();
			// OK-only mode skips every navigation button, so the ManifestTable selection and unit
			// of work are not read at all here.
			if (m_OkOnly)
			{
				getButton5().setText(ButtonText.ok());
				getButton5().setDefaultAttributes();
			}
			else{
				// In restricted mode, next is enabled only if the following item qualifies. The
				// selection moves to index+1 so getSelectedEndPt can read that endpoint, then it
				// is restored. For example, selected 2 of 6 peeks at 3 and returns to 2.
				if(MainAnchorPoint.getAnchor().getConfigData().getLogonResponse().isVisibleManifestRestricted()) {
					int saveSelectedIndex = ManifestTable.getInstance().getManifestList().getSelectedIndex();
					
					int index = saveSelectedIndex+1;
					// Past the end, as with index 5 in a list of size 5, next is greyed out
					// without peeking.
					if (index < ManifestTable.getInstance().getManifestList().size()){
						
						ManifestTable.getInstance().getManifestList().setSelectedIndex(index);
						AddressDO selectedEndPoint = ManifestTable.getInstance().getSelectedEndPt();
						ManifestTable.getInstance().getManifestList().setSelectedIndex(saveSelectedIndex);
		
						// An endpoint qualifies when its status is 2 or 3 or its visibility state
						// is 1.
						if (selectedEndPoint != null && (selectedEndPoint.getStatus() == 2 || selectedEndPoint.getStatus() == 3 ||
							selectedEndPoint.getVisibilityState() == 1)) 
						{
							getButton2().setText(ButtonText.next());
							getButton2().setDefaultAttributes();
						}else{
							getButton2().setGreyedOutBtnAttributes();
						}
					} else {
						getButton2().setGreyedOutBtnAttributes();
					}
				}else{
					getButton2().setText(ButtonText.next());
					getButton2().setDefaultAttributes();
				}
				// Same peek for previous, one index back; from index 0 the index >= 0 check fails
				// and previous is greyed out.
				if(MainAnchorPoint.getAnchor().getConfigData().getLogonResponse().isVisibleManifestRestricted()) {
					int saveSelectedIndex = ManifestTable.getInstance().getManifestList().getSelectedIndex();
					int index = saveSelectedIndex - 1;
					if (index >= 0 && index < ManifestTable.getInstance().getManifestList().size()){
						
						ManifestTable.getInstance().getManifestList().setSelectedIndex(index);
						AddressDO selectedEndPoint = ManifestTable.getInstance().getSelectedEndPt();
						ManifestTable.getInstance().getManifestList().setSelectedIndex(saveSelectedIndex);
		
						if (selectedEndPoint != null && (selectedEndPoint.getStatus() == 2 || selectedEndPoint.getStatus() == 3 ||
							selectedEndPoint.getVisibilityState() == 1)) 
						{
							getButton3().setText(ButtonText.prev());
							getButton3().setDefaultAttributes();
						}else{
							getButton3().setGreyedOutBtnAttributes();
						}
					} else {
						getButton3().setGreyedOutBtnAttributes();
					}
				}else{
					getButton3().setText(ButtonText.prev());
					getButton3().setDefaultAttributes();
				}

				ManifestUnitOfWorkDO muw = ManifestTable.getInstance().getSelectedMUW();
                // Jump is greyed out when the unit of work reports no first part. In restricted
                // mode that rule is replaced by whether all its items are visible.
                boolean hideJumpButton = muw.isMUWNoPart1();
    			if(MainAnchorPoint.getAnchor().getConfigData().getLogonResponse().isVisibleManifestRestricted()) {
    				hideJumpButton = !muw.isAllVisible();
    			}
    			
    			if (hideJumpButton)
				{
					getButton4().setGreyedOutBtnAttributes();
				}
				else
				{
					getButton4().setText(ButtonText.jump());
					getButton4().setDefaultAttributes();
				}


				getButton5().setText(ButtonText.back());
				getButton5().setDefaultAttributes();
			}
		}
	}



	public void actionPerformed(ActionEvent evt) {

		if(evt.getSource().equals(getLeftContainer().getButton2())) {
			int index = ManifestTable.getInstance().getManifestList().getSelectedIndex();
			index++;
			// Containers are rebuilt only when the selection actually moves, so pressing next on
			// the last item changes nothing.
			if(index < ManifestTable.getInstance().getManifestList().size()) {
				ManifestTable.getInstance().getManifestList().setSelectedIndex(index);
				getCentralContainer().build();
				getCentralContainer().revalidate();
				getLeftContainer().build();
				getLeftContainer().revalidate();
			}

		}
		else if(evt.getSource().equals(getLeftContainer().getButton3())){
			int index = ManifestTable.getInstance().getManifestList().getSelectedIndex();
			// Pre-decrement; at index 0 nothing moves and nothing is rebuilt.
			if(--index >= 0) {
				ManifestTable.getInstance().getManifestList().setSelectedIndex(index);
				getCentralContainer().build();
				getCentralContainer().revalidate();
				getLeftContainer().build();
				getLeftContainer().revalidate();
			}

		} else if(evt.getSource().equals(getLeftContainer().getButton4())){

			// Always rebuilds after asking the table for the second leg, so the text and button
			// states follow whatever selection results.
			ManifestTable.getInstance().getSecondLeg();
			getCentralContainer().build();
			getCentralContainer().revalidate();
			getLeftContainer().build();
			getLeftContainer().revalidate();
		} else if(evt.getSource().equals(getLeftContainer().getButton5())) {
			dismiss();
		}


	}

	public DisplayContainer onDismiss() {
		// Returns the What's Next pane singleton if that tab is current on the tab screen;
		// otherwise it returns the manifest pane singleton.
		if (TabScreen.getInstance().isCurrentTabWhatsNext())
		{
			return WhatsNextPane.getInstance();
		} else
			return ManifestPane.getInstance();
	}


	public String getTitle() {
		// Reading the title switches on setTitle updates in later builds, so call order matters: a
		// build before the first getTitle changes only m_Title.
		m_TitleSet = true;
			return m_Title;
	}

}
