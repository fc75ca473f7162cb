package com.quatelin.mdcclient.ui.components.containers.panes;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.lib.resources.AlertsText;
import com.quatelin.mdcclient.lib.resources.ButtonText;
import com.quatelin.mdcclient.lib.resources.LabelsText;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.ui.ManifestTable;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.containers.CentralContainer;
import com.quatelin.mdcclient.ui.components.containers.DisplayContainer;
import com.quatelin.mdcclient.ui.components.containers.LeftContainer;
import com.quatelin.mdcclient.ui.components.labels.MediumLabel;
import com.sun.lwuit.events.ActionEvent;

/**
 * The map tab: shows the stop selected in the manifest and, on Navigate, hands its position (or
 * its address when it has none) to the navigation app chosen in the device properties (Waze,
 * Sygic, or the device's map app), through an Android intent started by the activity.
 */
public class MapPane extends LeftButtonPane
{
	/** Device property bit: Waze is the navigation app */
	private static final long NAVIGATION_WAZE = 0x800000L;
	/** Device property bit: Sygic is the navigation app */
	private static final long NAVIGATION_SYGIC = 0x1000000L;

	private static final int APP_MAPS = 0;
	private static final int APP_WAZE = 1;
	private static final int APP_SYGIC = 2;

	public MapPane()
	{
		super(false);
		setCentralContainer(new MapCentralContainer());
		setLeftContainer(new MapLeftContainer());
	}

	/**
	 * The navigation app the device properties choose (Waze wins when both bits are set).
	 */
	private static int getNavigationApp()
	{
		long properties = MainAnchorPoint.getAnchor().getConfigData().getDeviceProperties();
		if ((properties & NAVIGATION_WAZE) != 0)
		{
			return APP_WAZE;
		}
		if ((properties & NAVIGATION_SYGIC) != 0)
		{
			return APP_SYGIC;
		}
		return APP_MAPS;
	}

	private static boolean hasText(String s)
	{
		return s != null && s.trim().length() > 0;
	}

	/**
	 * The postal address of the stop, e.g. "12 Main St, Springfield 12345"; "" when it has none.
	 */
	private static String getAddressText(AddressDO stop)
	{
		StringBuffer sb = new StringBuffer();
		if (hasText(stop.getAddrLine1()))
		{
			sb.append(stop.getAddrLine1().trim());
		}
		if (hasText(stop.getCity()))
		{
			if (sb.length() > 0)
			{
				sb.append(", ");
			}
			sb.append(stop.getCity().trim());
		}
		if (hasText(stop.getZip()))
		{
			if (sb.length() > 0)
			{
				sb.append(' ');
			}
			sb.append(stop.getZip().trim());
		}
		return sb.toString();
	}

	/**
	 * @return the intent for the app, null when the stop has neither position nor address
	 */
	private static Intent createNavigationIntent(AddressDO stop, int app)
	{
		boolean hasPosition = hasText(stop.getLatitude()) && hasText(stop.getLongitude());
		String lat = hasPosition ? stop.getLatitude().trim() : null;
		String lon = hasPosition ? stop.getLongitude().trim() : null;
		String address = getAddressText(stop);
		if (!hasPosition && address.length() == 0)
		{
			return null;
		}

		Uri uri;
		switch (app)
		{
			case APP_WAZE:
				uri = hasPosition ? Uri.parse("waze://?ll=" + lat + "," + lon + "&navigate=yes")
						: Uri.parse("waze://?q=" + Uri.encode(address) + "&navigate=yes");
				break;
			case APP_SYGIC:
				uri = hasPosition ? Uri.parse("com.sygic.aura://coordinate|" + lon + "|" + lat + "|drive")
						: Uri.parse("com.sygic.aura://search|" + Uri.encode(address));
				break;
			default:
				uri = hasPosition ? Uri.parse("geo:" + lat + "," + lon + "?q=" + lat + "," + lon)
						: Uri.parse("geo:0,0?q=" + Uri.encode(address));
				break;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * Starts navigation to the selected stop.
	 */
	private void navigate()
	{
		AddressDO stop = ManifestTable.getInstance().getSelectedEndPt();
		if (stop == null)
		{
			UIController.getInstance().showException(AlertsText.error(), AlertsText.invalidAddress());
			return;
		}
		Intent intent = createNavigationIntent(stop, getNavigationApp());
		if (intent == null)
		{
			UIController.getInstance().showException(AlertsText.error(), AlertsText.invalidAddress());
			return;
		}
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0L)
		{
			RMLogger.getInstance().log(this, "Navigating to " + stop.zString() + ": " + intent.getData(), RMLogger.DEBUG_CAT_INFO);
		}
		try
		{
			MainAnchorPoint.getAnchor().getRMMobileActivity().startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			RMLogger.getInstance().e(this, "No app handles " + intent.getData() + "\n" + UsefulTools.getExceptionStackTrace(e));
			UIController.getInstance().showException(AlertsText.error(), AlertsText.unableToNavigate());
		}
	}

	@Override
	public void actionPerformed(ActionEvent evt)
	{
		if (evt.getSource().equals(getLeftContainer().getButton0()))
		{
			navigate();
		}
	}

	/**
	 * The map tab leads nowhere else.
	 */
	@Override
	public DisplayContainer onDismiss()
	{
		return null;
	}

	@Override
	public String getTitle()
	{
		return "Map";
	}

	/**
	 * The selected stop (name, address, position) and the navigation app used.
	 */
	public class MapCentralContainer extends CentralContainer
	{
		@Override
		public void build()
		{
			removeAll();
			if (MainAnchorPoint.getAnchor().isMapScreenDisabled())
			{
				addComponent(new MediumLabel(LabelsText.mapDisabled()));
				return;
			}
			switch (getNavigationApp())
			{
				case APP_WAZE:
					addComponent(new MediumLabel(LabelsText.wazeDefault()));
					break;
				case APP_SYGIC:
					addComponent(new MediumLabel(LabelsText.sygicDefault()));
					break;
				default:
					break;
			}

			AddressDO stop = ManifestTable.getInstance().getSelectedEndPt();
			if (stop == null)
			{
				return;
			}
			if (hasText(stop.getCommonName()))
			{
				addComponent(new MediumLabel(stop.getCommonName()));
			}
			String address = getAddressText(stop);
			if (address.length() > 0)
			{
				addComponent(new MediumLabel(address));
			}
			if (hasText(stop.getLatitude()) && hasText(stop.getLongitude()))
			{
				addComponent(new MediumLabel(stop.getLatitude().trim() + ", " + stop.getLongitude().trim()));
			}
		}
	}

	/**
	 * Navigate (button0) while the map is enabled and a stop is selected.
	 */
	public class MapLeftContainer extends LeftContainer
	{
		@Override
		public void build()
		{
			resetButtons();
			if (!MainAnchorPoint.getAnchor().isMapScreenDisabled() && ManifestTable.getInstance().getSelectedEndPt() != null)
			{
				setButton0Text(ButtonText.navigate());
				getButton0().setDefaultAttributes();
			}
			else
			{
				getButton0().setGreyedOutBtnAttributes();
			}
		}
	}
}
