/*
 * Shows the selected manifest history entry as read-only text beside a column of side buttons. On
 * every build, the central container reads the selected unit of work and endpoint from the
 * ManifestHistoryTable singleton. It then fills a text area that belongs to the outer pane. Button
 * presses move that table's selection or ask it for the second leg, then rebuild and revalidate
 * both containers. Back dismisses the pane, and onDismiss hands control to a freshly built
 * ManifestHistoryPane.
 */
package com.quatelin.mdcclient.ui.components.containers.panes;

import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.lib.resources.ButtonText;
import com.quatelin.mdcclient.ui.ManifestHistoryTable;
import com.quatelin.mdcclient.ui.components.containers.CentralContainer;
import com.quatelin.mdcclient.ui.components.containers.DisplayContainer;
import com.quatelin.mdcclient.ui.components.containers.LeftContainer;
import com.sun.lwuit.TextArea;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.plaf.Border;

public class ManifestHistoryItemDetailsPane extends LeftButtonPane {
	/**
	 * The central container's constructor creates this and every build reuses it, so it exists
	 * only after setCentralContainer has run in the pane constructor.
	 */
	private TextArea m_DetailTxt;
    /**
     * Only while this is true does build push the endpoint's extra title into the pane title as
     * well as into the text.
     */
    private boolean m_TitleSet = false;


	public ManifestHistoryItemDetailsPane() {
		super(false);
	    setLeftContainer(new ManifestHistoryItemDetailsPaneLeftContainer());
    	setCentralContainer(new ManifestHistoryItemDetailsPaneCentralContainer());

  	}

	public class ManifestHistoryItemDetailsPaneCentralContainer extends CentralContainer {
		public ManifestHistoryItemDetailsPaneCentralContainer() {
			m_DetailTxt = new TextArea(250, 250, TextArea.ANY);
		}

		public void build() {
			// Detaches the text area from its earlier parent so it can be added again below,
			// because each navigation rebuilds this same container instance.
			m_DetailTxt.removeFromParent();
			m_DetailTxt.setEditable(false);
	    	m_DetailTxt.getStyle().setBorder(Border.createEmpty());
	    	m_DetailTxt.getSelectedStyle().setBorder(Border.createEmpty());
	    	m_DetailTxt.getUnselectedStyle().setBorder(Border.createEmpty());
			ManifestUnitOfWorkDO muw = ManifestHistoryTable.getInstance().getSelectedMUW();
			AddressDO endpoint = ManifestHistoryTable.getInstance().getSelectedEndPt();

			if(muw != null && endpoint != null)
			{
				// Items without their own detail fall back to the endpoint's extra fields. For
				// example, title "Gate" and detail "Rear door" give "Gate\n\nRear door", a detail
				// with no title gives text starting with two newlines, and two empty fields give
				// empty text.
				if(muw.isNoDetail())
				{
					String detail = "";
					if((endpoint.getExtraTitle().length() > 0) || (endpoint.getExtraDetail().length() > 0))
					{
						if(endpoint.getExtraTitle().length() > 0)
						{

                            if(m_TitleSet)
    							setTitle(endpoint.getExtraTitle());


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
				// With no selected unit of work or no endpoint, the text is cleared rather than
				// left showing the previous item.
				m_DetailTxt.setText("");
			}


			addComponent(m_DetailTxt);


    		if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
			{
    			RMLogger.getInstance().log(this, "m_centralContainer created", RMLogger.DEBUG_CAT_FLOW);
			}
		}
	}

	public class ManifestHistoryItemDetailsPaneLeftContainer extends LeftContainer {
		public void build() {
			resetButtons();
			getButton2().setGreyedOutBtnAttributes();
			getButton3().setGreyedOutBtnAttributes();
			getButton4().setGreyedOutBtnAttributes();


			getButton5().setText(ButtonText.back());
			getButton5().setDefaultAttributes();
		}
	}


	public void actionPerformed(ActionEvent evt) {

		// Next advances the selection only while it stays below the list size, so index 4 of 5
		// stays at 4. Both containers are still rebuilt either way.
		if(evt.getSource().equals(getLeftContainer().getButton2())) {
			int index = ManifestHistoryTable.getInstance().getManifestList().getSelectedIndex();
			index++;
			if(index < ManifestHistoryTable.getInstance().getManifestList().size()) {
				ManifestHistoryTable.getInstance().getManifestList().setSelectedIndex(index);
			}
			getCentralContainer().build();
			getCentralContainer().revalidate();
			getLeftContainer().build();
			getLeftContainer().revalidate();

		}
		else if(evt.getSource().equals(getLeftContainer().getButton3())){
			int index = ManifestHistoryTable.getInstance().getManifestList().getSelectedIndex();
			// Pre-decrement: at index 0 the selection is left unchanged, but the rebuild below
			// still runs.
			if(--index >= 0) {
				ManifestHistoryTable.getInstance().getManifestList().setSelectedIndex(index);
			}
			getCentralContainer().build();
			getCentralContainer().revalidate();
			getLeftContainer().build();
			getLeftContainer().revalidate();
		} else if(evt.getSource().equals(getLeftContainer().getButton4())){
			// Lets the table switch to the second leg, then rebuilds so the text and buttons
			// follow the resulting selection.
			ManifestHistoryTable.getInstance().getSecondLeg();
			getCentralContainer().build();
			getCentralContainer().revalidate();
			getLeftContainer().build();
			getLeftContainer().revalidate();
		} else if(evt.getSource().equals(getLeftContainer().getButton5())) {
			dismiss();
		}


	}

	public DisplayContainer onDismiss() {
		// A new history pane is built each time, and its constructor registers it again as a store
		// change listener.
		return new ManifestHistoryPane();
	}


	public String getTitle() {
			return "Manifest Details";
	}

}
