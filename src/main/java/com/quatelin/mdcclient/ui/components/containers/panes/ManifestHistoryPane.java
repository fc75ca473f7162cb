/*
 * Lists manifest history and routes the side buttons to trip status, item details and route
 * statistics screens. At construction the pane registers with the MUW record manager. When the
 * store changes, it rebuilds the ManifestHistoryTable list from the history vector on the LWUIT
 * event thread and moves focus back to it. The central container hosts that shared list component,
 * detaching it from any former parent before adding it. The trip status and detail actions both
 * read the table's current selection.
 */
package com.quatelin.mdcclient.ui.components.containers.panes;

import android.util.Log;

import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.interfaces.MUWChangeListener;
import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.lib.resources.ButtonText;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.ui.ManifestHistoryTable;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.containers.CentralContainer;
import com.quatelin.mdcclient.ui.components.containers.DisplayContainer;
import com.quatelin.mdcclient.ui.components.containers.LeftContainer;
import com.sun.lwuit.Display;
import com.sun.lwuit.List;
import com.sun.lwuit.events.ActionEvent;

import java.util.Vector;

public class ManifestHistoryPane extends LeftButtonPane implements MUWChangeListener
{
	/**
	 * The record manager calls this when stored units of work change. Only the history vector
	 * feeds the list, and it is final so the Runnable below can capture it.
	 */
	public void onMUWStoreChanged( Vector<AddressDO> active, final Vector<AddressDO> history) {
		Log.i("ManifestHistoryPane", "calling serially to change history list and focus");
		// callSerially queues the work on the LWUIT event dispatch thread, so the list swap,
		// button rebuild and focus request all happen there, not on the notifying thread.
		Display.getInstance().callSerially(new Runnable() {
			public void run(){
			
				// Wraps the history vector in a new List and hands it to the table. The left
				// buttons are then rebuilt and revalidated, and the new list takes focus.
				ManifestHistoryTable.getInstance().setList(new List( history ));
		    	getLeftContainer().build();
				getLeftContainer().revalidate();
				ManifestHistoryTable.getInstance().getManifestList().requestFocus();
			}
		} );
	}
	
	
	public ManifestHistoryPane()
	{
		super(false);
		setCentralContainer(new ManifestHistoryCentralContainer());
    	setLeftContainer(new ManifestHistoryLeftContainer());
		// Registration happens once the containers exist, so a change notice can safely rebuild
		// the left container set just above.
		MUW_RecordManager.getInstance().registerChangeListener(this);
	}
	
	public int getSelectedIndex() {
		// Delegates to the table singleton; when no instance exists, -50 is returned instead of a
		// list index.
		if (ManifestHistoryTable.getInstance() != null){
			return ManifestHistoryTable.getInstance().getSelectedIndex();
		}
		return -50;
	}
	public void setSelectedIndex(int i){
		// Has no effect when the table singleton is absent.
		if (ManifestHistoryTable.getInstance() != null){
			ManifestHistoryTable.getInstance().setSelectedIndex(i);
		}
	}


	public class ManifestHistoryCentralContainer extends CentralContainer
	{
		public void build() {
			// Clears the container and turns off its own vertical scrolling, leaving the list as
			// its only child.
			removeAll();
			setScrollableY(false);
			try {
				// The list is one shared component that other builds may have placed elsewhere.
				// Removing it from its old parent lets addComponent accept it below. A failure
				// here is only logged at warning level, and the build continues.
				ManifestHistoryTable.getInstance().getManifestList().removeFromParent();

			}catch(Exception ex)
			{
				if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0)
        		{
        			RMLogger.getInstance().log(this,
        					"createCentralPanel - excption in removing manifestList from ctr: " + ex.toString() +
        					"\n" +
        					UsefulTools.getExceptionStackTrace(ex),
        					RMLogger.DEBUG_CAT_WARN);
        		}
			}

			try {
				if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
        		{
        			RMLogger.getInstance().log(this, "createCentralPanel - " +
        					"adding manifestList to " + "manifestScr(ctr). ", RMLogger.DEBUG_CAT_FLOW);        		
        			}
        		// If adding fails, the exception is logged and UIController shows an error dialog,
        		// but build still returns normally.
        		addComponent(ManifestHistoryTable.getInstance().getManifestList());
	        }catch(Exception ex)
	        {
				if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0)
        		{
        			RMLogger.getInstance().log(this,
        					"createCentralPanel - exception in adding manifestList from ctr: " + ex.toString() +
        					"\n" +
        					UsefulTools.getExceptionStackTrace(ex),
        					RMLogger.DEBUG_CAT_WARN);

	        	}
				UIController.getInstance().showException("Manifest History Revalidation Error", "looks like we failed to set the selected index.  notify dev.");
	        }
			if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
        	{
        		RMLogger.getInstance().log(this, "createCentralPanel - " +
        				"request focus to manifestScr(ctr). ", RMLogger.DEBUG_CAT_FLOW);
        	}

		}
	}




	public class ManifestHistoryLeftContainer extends LeftContainer
	{
		public void build() {
	        	// resetButtons clears the column first, and then only buttons 0 to 2 are labelled
	        	// and enabled. getLeftContainer() resolves to the enclosing pane's left container.
	        	resetButtons();

	        	getLeftContainer().setButton0Text(ButtonText.tripStatus());
	        	getLeftContainer().getButton0().setDefaultAttributes();
	        	getLeftContainer().setButton1Text(ButtonText.detail());
	        	getLeftContainer().getButton1().setDefaultAttributes();
	        	getLeftContainer().setButton2Text(ButtonText.routestats());
	        	getLeftContainer().getButton2().setDefaultAttributes();

		}
	}


	public void actionPerformed(ActionEvent evt) {

		if(evt.getSource().equals(getLeftContainer().getButton0()))
		{
			// Trip status and details both need a selected unit of work; with none selected, these
			// presses do nothing.
			if(ManifestHistoryTable.getInstance().getSelectedMUW() != null){
				UIController.getInstance().show(new TripStatusPane(ManifestHistoryTable.getInstance().getSelectedMUW(), ManifestHistoryTable.getInstance().getSelectedEndPt()));
			}
		}
		else if(evt.getSource().equals(getLeftContainer().getButton1()))
		{
			if(ManifestHistoryTable.getInstance().getSelectedMUW() != null){
				UIController.getInstance().show(new ManifestHistoryItemDetailsPane());
			}
		}
		else if(evt.getSource().equals(getLeftContainer().getButton2()))
		{
			// Route statistics open with no selected item, passing null for both arguments.
			UIController.getInstance().show(new RouteStatusPane(null, null));
		}

	}


	public DisplayContainer onDismiss() {
		return null;
	}

	public String getTitle() {
		return "History";
	}

	/**
	 * Left empty, so back presses routed to this method do nothing.
	 */
	public void backPressed() {

	}

}
