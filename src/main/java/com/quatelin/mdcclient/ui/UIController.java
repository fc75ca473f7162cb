package com.quatelin.mdcclient.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.quatelin.mdcclient.anchor.RMMobile;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.ui.android.AndroidDialog;
import com.quatelin.mdcclient.ui.components.buttons.MediumRadioButton;
import com.quatelin.mdcclient.ui.components.containers.DisplayContainer;
import com.quatelin.mdcclient.ui.components.containers.LeftContainer;
import com.quatelin.mdcclient.ui.components.containers.StatusBarContainer;
import com.quatelin.mdcclient.ui.components.containers.panes.InfoPane;
import com.quatelin.mdcclient.ui.components.containers.panes.Pane;
import com.quatelin.mdcclient.ui.components.containers.panes.PromptPaneInterface;
import com.quatelin.mdcclient.ui.components.dialogs.AdminPasswordDialog;
import com.quatelin.mdcclient.ui.components.dialogs.BasicLWUITDialog;
import com.quatelin.mdcclient.ui.components.dialogs.DriverSwapDialog;
import com.quatelin.mdcclient.ui.components.dialogs.ServerSettingsDialog;
import com.quatelin.mdcclient.ui.components.dialogs.TextMessageDialog;
import com.quatelin.mdcclient.ui.components.dialogs.ToastDialog;
import com.quatelin.mdcclient.ui.screens.TabNotFoundException;
import com.sun.lwuit.ButtonGroup;
import com.sun.lwuit.Container;
import com.sun.lwuit.Dialog;
import com.sun.lwuit.Display;
import com.sun.lwuit.Form;
import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Owns the single root form and decides what it shows: a full-screen pane, or the tab screen with
 * panes inside its tabs. Also shows the message dialogs, hands out the shared images and keeps the
 * last prompt pane of each prompt pane type.
 */
public class UIController
{
	/**
	 * The screens of the manifest flow that a manifest pane leads to.
	 */
	public enum ScreenEnum
	{
		MANIFEST, NO_SHOW_REASON, MANIFEST_DETAILS, GROUP_ARRIVE, DEPARTURE, MUW_PROMPTS, OUT_OF_ORDER_REASON
	}

	/**
	 * Layout sizes derived from the display: a column of left buttons, the central area beside it
	 * and the status bar on top.
	 */
	public static class ScreenSize
	{
		/** Rows of the left column: its buttons and the clock. */
		private static final int LEFT_COLUMN_ROWS = LeftContainer.LEFT_PANEL_NUM_ITEMS;

		public static int getDisplayWidth()
		{
			return Display.getInstance().getDisplayWidth();
		}

		private static int getDisplayHeight()
		{
			return Display.getInstance().getDisplayHeight();
		}

		/** A quarter of the display width. */
		public static int getLeftContainerWidth()
		{
			return getDisplayWidth() / 4;
		}

		/** The display width beside the left column. */
		public static int getCentralContainerWidth()
		{
			return getDisplayWidth() - getLeftContainerWidth();
		}

		/** A twelfth of the display height. */
		public static int getStatusBarHeight()
		{
			return getDisplayHeight() / 12;
		}

		/**
		 * The height below the status bar; inside a tab the tab bar is taken off too.
		 */
		public static int getLeftContainerHeight(boolean fullScreen)
		{
			int height = getDisplayHeight() - getStatusBarHeight();
			if (!fullScreen)
			{
				height -= TabScreen.ARBITRARY_TAB_HEIGHT;
			}
			return height;
		}

		/** One row of the left column. */
		public static int getLeftContainerButtonHeight(boolean fullScreen)
		{
			return getLeftContainerHeight(fullScreen) / LEFT_COLUMN_ROWS;
		}
	}

	/**
	 * Images loaded by name from the application's image resources.
	 */
	public static class ImageResources
	{
		private final Map<String, Image> m_Images = new HashMap<String, Image>();

		/**
		 * The image with the given file name, or null when there is none.
		 */
		public synchronized Image getImage(String name)
		{
			if (m_Images.containsKey(name))
			{
				return m_Images.get(name);
			}
			Image image = loadImage("/" + name);
			m_Images.put(name, image);
			return image;
		}
	}

	// Render states of a manifest unit of work (see ManifestListItemRenderer).
	private static final int RENDER_STATE_PLAIN = 0;
	private static final int RENDER_STATE_CHANGED = 1;
	private static final int RENDER_STATE_FOLLOWUP = 2;
	private static final int RENDER_STATE_UPDATED = 4;
	private static final int RENDER_STATE_TO_BE_REMOVED = 8;

	private static UIController m_Instance;
	private static final ImageResources m_Images = new ImageResources();

	private final Form m_RootForm;
	private final LockController m_LockController;
	private final Map<Integer, PromptPaneInterface> m_PromptHistory = new HashMap<Integer, PromptPaneInterface>();
	private volatile DisplayContainer m_CurrentDisplay;
	private volatile DisplayContainer m_PreviousDisplay;
	private volatile InfoPane m_InfoPane;
	private volatile boolean m_LoggedIn;

	private UIController()
	{
		m_RootForm = new Form();
		m_RootForm.setLayout(new BorderLayout());
		m_RootForm.setScrollable(false);
		m_LockController = new LockController();
	}

	public static synchronized UIController getInstance()
	{
		if (m_Instance == null)
		{
			m_Instance = new UIController();
		}
		return m_Instance;
	}

	/**
	 * Drops the controller; the next getInstance builds a new root form.
	 */
	public static synchronized void resetUIController()
	{
		m_Instance = null;
	}

	public Form getRootForm()
	{
		return m_RootForm;
	}

	public DisplayContainer getCurrentDisplay()
	{
		return m_CurrentDisplay;
	}

	public LockController getLockController()
	{
		return m_LockController;
	}

	// ------------------------------------------------------------------ showing screens

	/**
	 * Shows the pane: a full-screen pane (and any display that is not a pane) replaces the form's
	 * content; any other pane goes into the current tab of the tab screen.
	 */
	public void show(final DisplayContainer display)
	{
		if (display == null)
		{
			RMLogger.getInstance().w(this, "show called without a display");
			return;
		}
		if (display != m_CurrentDisplay)
		{
			m_PreviousDisplay = m_CurrentDisplay;
		}
		m_CurrentDisplay = display;
		RMLogger.getInstance().u(this, "Showing " + display.getClass().getSimpleName());

		Display.getInstance().callSerially(new Runnable()
		{
			@Override
			public void run()
			{
				if (display instanceof Pane && !((Pane) display).isFullScreen())
				{
					try
					{
						TabScreen.getCurrentTab().build((Pane) display);
					}
					catch (TabNotFoundException e)
					{
						RMLogger.getInstance().e(UIController.this, "No current tab to show " + display.getClass().getSimpleName() + " in: " + UsefulTools.getExceptionStackTrace(e));
						return;
					}
					showTabScreen();
				}
				else
				{
					display.removeAll();
					display.build();
					setRootContent(display);
				}
			}
		});
	}

	/**
	 * Shows the tab screen, with its current tabs, as the form's content.
	 */
	public void show()
	{
		RMLogger.getInstance().u(this, "Showing the tab screen");
		Display.getInstance().callSerially(new Runnable()
		{
			@Override
			public void run()
			{
				showTabScreen();
			}
		});
	}

	/**
	 * Puts the pane into the tab with the given index, switches to that tab and shows the tab
	 * screen.
	 */
	public void show(Pane pane, int tabIndex) throws TabNotFoundException
	{
		TabScreen.getTab(tabIndex).build(pane);
		TabScreen.getInstance().switchTab(tabIndex);
		if (pane != m_CurrentDisplay)
		{
			m_PreviousDisplay = m_CurrentDisplay;
		}
		m_CurrentDisplay = pane;
		show();
	}

	/**
	 * The pane was dismissed: shows the display it hands back, or else the tab screen (for a pane
	 * shown in a tab) or the screen shown before it.
	 */
	public void setDismissed(Pane pane)
	{
		DisplayContainer next = pane.onDismiss();
		if (next != null)
		{
			show(next);
		}
		else if (!pane.isFullScreen())
		{
			show();
		}
		else if (m_PreviousDisplay != null && m_PreviousDisplay != pane)
		{
			show(m_PreviousDisplay);
		}
		else
		{
			show();
		}
	}

	/**
	 * Lays the tab screen out again (status bar and the current tabbed pane; this takes it off the
	 * form) and puts it on the form.
	 */
	private void showTabScreen()
	{
		TabScreen tabScreen = TabScreen.getInstance();
		tabScreen.build();
		setRootContent(tabScreen);
		trackCurrentTabPane();
	}

	/**
	 * While the tab screen is shown, the current display is the pane of the selected tab.
	 */
	private void trackCurrentTabPane()
	{
		try
		{
			Pane pane = TabScreen.getCurrentTab().getContainer();
			if (pane != null && pane != m_CurrentDisplay)
			{
				m_PreviousDisplay = m_CurrentDisplay;
				m_CurrentDisplay = pane;
			}
		}
		catch (TabNotFoundException | IndexOutOfBoundsException e)
		{
			RMLogger.getInstance().f(this, "No tab pane to track: " + e.getClass().getSimpleName());
		}
	}

	private void setRootContent(Container content)
	{
		m_RootForm.removeAll();
		m_RootForm.addComponent(BorderLayout.CENTER, content);
		m_RootForm.show();
		m_RootForm.revalidate();
	}

	// ------------------------------------------------------------------ prompt history

	/**
	 * Remembers the pane as the last one of its prompt pane type (panes that are not prompt panes
	 * are not kept).
	 */
	public void addToPromptHistory(Pane pane)
	{
		if (pane instanceof PromptPaneInterface)
		{
			PromptPaneInterface promptPane = (PromptPaneInterface) pane;
			synchronized (m_PromptHistory)
			{
				m_PromptHistory.put(promptPane.getPromptPaneType(), promptPane);
			}
		}
	}

	/**
	 * The last prompt pane shown of the type, or null.
	 */
	public PromptPaneInterface getPromptPaneFromHistory(int type)
	{
		synchronized (m_PromptHistory)
		{
			return m_PromptHistory.get(type);
		}
	}

	// ------------------------------------------------------------------ state hooks

	public void setInfoPane(InfoPane infoPane)
	{
		m_InfoPane = infoPane;
	}

	/**
	 * Another tab was selected: refresh the status bar.
	 */
	public void notifyTabChanged()
	{
		trackCurrentTabPane();
		TabScreen.getInstance().getStatusBarContainer().refreshMailCountLabel();
		TabScreen.getInstance().getStatusBarContainer().repaint();
	}

	/**
	 * Makes the native view take the new content: hides the soft keyboard, gives the view the
	 * focus and repaints the form.
	 */
	public void theAndroidJediMindTrick()
	{
		RMMobile midlet = RMMobile.getInstance();
		final Activity activity = (midlet == null) ? null : midlet.getAndroidActivity();
		if (activity != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					View view = activity.getWindow().getDecorView();
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null)
					{
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}
					View focused = activity.getCurrentFocus();
					if (focused != view)
					{
						view.requestFocus();
					}
				}
			});
		}
		m_RootForm.repaint();
	}

	/**
	 * The driver logged in or out: the status bar is rebuilt for the new state and the info pane
	 * (which shows the driver) is refreshed.
	 */
	public void notifyLoggedIn(boolean loggedIn)
	{
		m_LoggedIn = loggedIn;
		RMLogger.getInstance().u(this, "Logged in: " + loggedIn);
		// on the caller's thread, which goes on to build the tab screen (or the swap dialog's
		// listeners the info pane): the EDT building them at the same time gave doubled components
		StatusBarContainer bar = TabScreen.getInstance().getStatusBarContainer();
		InfoPane infoPane = TabScreen.getInstance().getInfoPane();
		bar.build();
		// build() takes the bar off the tab screen: put it back at the top
		TabScreen.getInstance().addComponent(BorderLayout.NORTH, bar);
		bar.revalidate();
		if (m_LoggedIn && infoPane != null)
		{
			infoPane.checkSwapAndRebuild();
			// the logon response is in: Exit or Log Off per its logoff-only setting
			infoPane.onResponseReceived();
		}
	}

	// ------------------------------------------------------------------ dialogs

	/**
	 * An error dialog with the title and message.
	 */
	public void showException(String title, String message)
	{
		RMLogger.getInstance().w(this, "Showing error: " + title + " - " + message);
		showDialog(title, message);
	}

	public void showOKDialog(String title, String message)
	{
		showDialog(title, message);
	}

	/**
	 * Shows a message dialog with an OK button and returns it (callers may give it a timeout).
	 */
	public Dialog showDialog(String title, String message)
	{
		BasicLWUITDialog dialog = new BasicLWUITDialog(title, false, message);
		dialog.showPacked(BorderLayout.CENTER, false);
		return dialog;
	}

	/**
	 * A small dialog that closes itself after the given milliseconds.
	 */
	public void showToastDialog(String title, String text, int milliseconds)
	{
		new ToastDialog(title, text, milliseconds).showPacked(BorderLayout.CENTER, false);
	}

	public void showPasswordDialog()
	{
		new AdminPasswordDialog().showPacked(BorderLayout.CENTER, false);
	}

	public void showServerDialog()
	{
		new ServerSettingsDialog().showPacked(BorderLayout.CENTER, false);
	}

	public void showTextMessageDialog()
	{
		new TextMessageDialog().showPacked(BorderLayout.CENTER, false);
	}

	public void showDriverSwapDialog(InfoPane infoPane)
	{
		m_InfoPane = infoPane;
		new DriverSwapDialog().showPacked(BorderLayout.CENTER, false);
	}

	public void showGPSEnableDialog()
	{
		AndroidDialog.showGPSEnableDialogAndroid();
	}

	/**
	 * Asks which changed trips to accept: only the selected one, all trips of its kind, or all
	 * changed trips on the manifest.
	 */
	public void showColorActionDialog(AddressDO address, LeftContainer leftContainer)
	{
		MediumRadioButton thisTrip = new MediumRadioButton("This trip only");
		MediumRadioButton sameKind = new MediumRadioButton("All trips like this one");
		MediumRadioButton allChanged = new MediumRadioButton("All changed trips");
		ButtonGroup group = new ButtonGroup();
		group.add(thisTrip);
		group.add(sameKind);
		group.add(allChanged);
		group.setSelected(0);

		List<Integer> sameKindKeys = ManifestTable.getAllMUWsOfSameType(address);
		List<Integer> changedKeys = getChangedMUWKeys();

		Container body = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		body.addComponent(thisTrip);
		body.addComponent(sameKind);
		body.addComponent(allChanged);

		BasicLWUITDialog dialog = new BasicLWUITDialog("Accept changes", true, body);
		dialog.setOKActionListener(new ColorActionListener(thisTrip, address, sameKind, sameKindKeys, allChanged, changedKeys, leftContainer, dialog));
		dialog.showPacked(BorderLayout.CENTER, false);
	}

	/**
	 * OK of the accept-changes dialog: accepts the trips of the chosen button, refreshes the left
	 * buttons and closes the dialog.
	 */
	public static void acceptColorActionChoice(MediumRadioButton thisTrip, AddressDO address, MediumRadioButton sameKind, List sameKindKeys,
		MediumRadioButton allChanged, List changedKeys, LeftContainer leftContainer, Dialog dialog, ActionEvent event)
	{
		if (thisTrip.isSelected())
		{
			updateColor(address.getMUWkey());
		}
		else if (sameKind.isSelected())
		{
			for (Object key : sameKindKeys)
			{
				updateColor((Integer) key);
			}
		}
		else if (allChanged.isSelected())
		{
			for (Object key : changedKeys)
			{
				updateColor((Integer) key);
			}
		}
		leftContainer.build();
		leftContainer.revalidate();
		dialog.dispose();
	}

	/**
	 * The driver accepted the change of the trip: a trip marked for removal leaves the manifest,
	 * a changed or updated one is shown in the plain colour again. The manifest list is refreshed.
	 */
	public static void updateColor(Integer muwKey)
	{
		if (muwKey == null)
		{
			return;
		}
		MUW_RecordManager records = MUW_RecordManager.getInstance();
		ManifestUnitOfWorkDO muw = records.getMUW(muwKey.intValue());
		if (muw == null)
		{
			RMLogger.getInstance().w(UIController.class, "No trip with key " + muwKey + " to accept");
			return;
		}
		int state = muw.getRenderState();
		if (state == RENDER_STATE_TO_BE_REMOVED)
		{
			records.removeMUW(muwKey.intValue());
		}
		else if (state != RENDER_STATE_FOLLOWUP)
		{
			muw.setRenderState(RENDER_STATE_PLAIN);
		}
		RMLogger.getInstance().f(UIController.class, "Accepted change of trip " + muwKey + " (render state was " + state + ")");
		records.onMUWStoreChanged();
	}

	private static List<Integer> getChangedMUWKeys()
	{
		List<Integer> keys = new ArrayList<Integer>();
		MUW_RecordManager records = MUW_RecordManager.getInstance();
		Vector<Object> endPoints = records.getOrderedActiveEndPoints();
		for (Object endPoint : endPoints)
		{
			if (!(endPoint instanceof AddressDO))
			{
				continue;
			}
			ManifestUnitOfWorkDO muw = records.getMUW(((AddressDO) endPoint).getMUWkey());
			if (muw == null || keys.contains(muw.getMUWKey()))
			{
				continue;
			}
			int state = muw.getRenderState();
			if (state == RENDER_STATE_CHANGED || state == RENDER_STATE_UPDATED || state == RENDER_STATE_TO_BE_REMOVED)
			{
				keys.add(muw.getMUWKey());
			}
		}
		return keys;
	}

	// ------------------------------------------------------------------ images

	private static Image loadImage(String path)
	{
		try
		{
			return Image.createImage(path);
		}
		catch (IOException e)
		{
			RMLogger.getInstance().w(UIController.class, "Image not available: " + path);
			return null;
		}
	}

	/**
	 * A background image of the theme, by name.
	 */
	public static Image getLabelImage(String name)
	{
		return m_Images.getImage(name + ".png");
	}

	/**
	 * The images of the server connection state (RMConnected.png, RMDisconnected.png).
	 */
	public ImageResources getRMConnectionStatusImageResource()
	{
		return m_Images;
	}

	/**
	 * The icon of a manifest item kind (kind + 1000 for the second stop of a trip), or null.
	 */
	public Image getManifestItemIcon(int iconID)
	{
		return m_Images.getImage("manifest_" + iconID + ".png");
	}

	public Image getPTTIcon()
	{
		return m_Images.getImage("ptt_idle.png");
	}

	public Image getWaitForFloorIcon()
	{
		return m_Images.getImage("ptt_wait.png");
	}

	public Image getReleaseToStopTalkingIcon()
	{
		return m_Images.getImage("ptt_talk.png");
	}

	public Image getNFCSuccessIcon()
	{
		return m_Images.getImage("nfc_success.png");
	}

	public Image getNFCFailIcon()
	{
		return m_Images.getImage("nfc_fail.png");
	}

	public Image getPTTConnectedImage()
	{
		return m_Images.getImage("ptt_connected.png");
	}

	public Image getPTTDisconnectedImage()
	{
		return m_Images.getImage("ptt_disconnected.png");
	}

	public Image getPTTCallInProgressImage()
	{
		return m_Images.getImage("ptt_call.png");
	}

	public Image getBroadcastCallInProgressImage()
	{
		return m_Images.getImage("ptt_broadcast.png");
	}

	public Image getVLUConnectedImage()
	{
		return m_Images.getImage("vlu_connected.png");
	}

	public Image getVLUConnectingImage()
	{
		return m_Images.getImage("vlu_connecting.png");
	}

	public Image getVLUDisconnectedImage()
	{
		return m_Images.getImage("vlu_disconnected.png");
	}

	public Image getTapToPayLogoImage()
	{
		return m_Images.getImage("tap_to_pay.png");
	}
}
