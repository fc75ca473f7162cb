package com.quatelin.mdcclient.ui.components.containers.panes;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.framework.listitem.PaymentTypeListItem;
import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.lib.resources.ButtonText;
import com.quatelin.mdcclient.lib.resources.LabelsText;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.permanentstorage.ConfigData;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.containers.CentralContainer;
import com.quatelin.mdcclient.ui.components.containers.DisplayContainer;
import com.quatelin.mdcclient.ui.components.containers.LeftContainer;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Font;
import com.sun.lwuit.Label;
import com.sun.lwuit.TabbedPane;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.layouts.FlowLayout;
import com.sun.lwuit.plaf.Border;

import java.util.ArrayList;

/**
 * Shows fare and passenger totals in two tabs, with Next and Back buttons on the left.
 */
public class RouteStatusPane extends LeftButtonPane {

	private DisplayContainer m_NextScreen;
	private ManifestUnitOfWorkDO m_MUW;
	private AddressDO m_Endpoint;

	/**
	 * Constructor
	 */
	public RouteStatusPane(ManifestUnitOfWorkDO muwDO, AddressDO endpoint) {
		super(false);
		m_MUW = muwDO;
		m_Endpoint = endpoint;
		setCentralContainer(new RouteStatusCentralContainer());
		setLeftContainer(new RouteStatusLeftContainer());
		setActionListener(this);
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource().equals(getLeftContainer().getButton0())) {
			m_NextScreen = new DeparturePane(m_MUW, m_Endpoint);
		}
		if (evt.getSource().equals(getLeftContainer().getButton4())) {
			m_NextScreen = new ManifestHistoryPane();
		}
		// dismiss() runs for every action. onDismiss() then returns whichever screen was picked,
		// or the earlier value (null at first) if the source matched neither button.
		dismiss();
	}

	
	/**
	 * This method is called when control moves on to to the next screen.
	 */
	@Override
	public DisplayContainer onDismiss() {
		return m_NextScreen;
	}

	@Override
	public String getTitle() {
		return "Route Status";
	}

	/**
	 * The Left Container for the Route Status Pane
	 */
	public class RouteStatusLeftContainer extends LeftContainer {

		public RouteStatusLeftContainer() {
			super();
		}

		/**
		 * Show the buttons for Route Status
		 */
		@Override
		public void build() {
			resetButtons();
			// Next is offered only when both values DeparturePane is built from are present.
			if (m_MUW != null && m_Endpoint != null) {
				RouteStatusPane.this.getLeftContainer().setButton0Text(ButtonText.next());
				RouteStatusPane.this.getLeftContainer().getButton0().setDefaultAttributes();
			}
			RouteStatusPane.this.getLeftContainer().setButton4Text(ButtonText.back());
			RouteStatusPane.this.getLeftContainer().getButton4().setDefaultAttributes();
		}
	}

	/**
	 * The central container for the Route Status Pane class
	 */
	public class RouteStatusCentralContainer extends CentralContainer {

		private TabbedPane m_Tabs;
		private Container m_FareXWrap; // n column fare report info wrapper
		private Container m_FareYWrap; // n rect fare report info wrapper
		private Container m_PassengerXWrap; // n column passenger report info
											// wrapper
		private Container m_PassengerYWrap; // n rect passenger report info
											// wrapper
		private Container[] m_FareColumns; // Fare report columns
		private Container[] m_PassengerColumns; // Passenger report columins
		private static final int LABEL_MARGIN = 5;
		ArrayList<Label> m_Labels;

		public RouteStatusCentralContainer() {
			super();
		}

		/**
		 * Rebuild Route Status information for fare report and passenger
		 * report.
		 */
		@Override
		public void build() {
			// displayFareContent() makes a new TabbedPane on each call, so each build adds a
			// freshly built tab set.
			displayFareContent();
			addComponent(m_Tabs);
		}

		/**
		 * Creates a label to be displayed in the tab pane.
		 * 
		 * @param text
		 *            - The label's contents.
		 * @return Label - A new label.
		 */
		private Label createLabel(String text) {
			// instantiates a label with the given text.
			Label label = new Label(text);

			// set the font
			Font font = Font.createSystemFontScaled(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			// The font is set on the plain, selected and unselected styles so the label looks the
			// same whether focused or not.
			label.getStyle().setFont(font, false);
			label.getSelectedStyle().setFont(font, false);
			label.getUnselectedStyle().setFont(font, false);

			// set the appropriate margins.
			label.getStyle().setMargin(0, LABEL_MARGIN, 0, LABEL_MARGIN);
			label.getUnselectedStyle().setMargin(0, LABEL_MARGIN, 0,
					LABEL_MARGIN);
			label.getSelectedStyle().setMargin(0, LABEL_MARGIN, 0, LABEL_MARGIN);
			return label;
		}

		/**
		 * Makes a column out of the given entries, using title as a header.
		 * 
		 * @param title
		 *            - The column's title.
		 * @param entries
		 *            - An ArrayList that contains the texts of the labels to
		 *            be included in the column.
		 * @return Container - The newly made column.
		 */

		private Container makeColumn(String title, ArrayList<String> entries) {
			// A column holds its header at index 0, then one label per entry, so entry i is
			// component i+1. The alignment loops below rely on this.
			Container c = new Container();
			c.setLayout(new BoxLayout(BoxLayout.Y_AXIS));
			Label titleLabel = this.createLabel(title);
			titleLabel.getStyle().setBorder(Border.createBevelRaised());
			titleLabel.getUnselectedStyle()
					.setBorder(Border.createBevelRaised());
			titleLabel.getSelectedStyle().setBorder(Border.createBevelRaised());
			titleLabel.getStyle().setAlignment(Component.CENTER);
			titleLabel.getUnselectedStyle().setAlignment(Component.CENTER);
			titleLabel.getSelectedStyle().setAlignment(Component.CENTER);
			titleLabel.getStyle().setPadding(2, 2, 2, 2);
			titleLabel.getUnselectedStyle().setPadding(2, 2, 2, 2);
			titleLabel.getSelectedStyle().setPadding(2, 2, 2, 2);
			c.addComponent(titleLabel);
			for (String s : entries) {
				Label l;
				l = this.createLabel(s);
				c.addComponent(l);
			}
			return c;
		}

		/**
		 * Builds the fare report and passenger report tabs.
		 */
		private void displayFareContent() {
			ConfigData configData = MainAnchorPoint.getAnchor()
					.getConfigData();

			m_Tabs = new TabbedPane(Component.BOTTOM);

			m_Tabs.setPreferredH(UIController.ScreenSize
					.getLeftContainerHeight(false));

			Font font = Font.createSystemFontScaled(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			m_Tabs.getStyle().setFont(font, false);
			m_Tabs.getUnselectedStyle().setFont(font, false);
			m_Tabs.getSelectedStyle().setFont(font, false);

			// fare report and pass report vertical wrappers
			m_FareYWrap = new Container();
			m_PassengerYWrap = new Container();

			m_FareYWrap.setLayout(new BoxLayout(BoxLayout.Y_AXIS));
			m_FareYWrap.getStyle().setAlignment(Component.CENTER);
			m_FareYWrap.getUnselectedStyle().setAlignment(Component.CENTER);
			m_FareYWrap.getSelectedStyle().setAlignment(Component.CENTER);
			m_FareYWrap.getStyle().setPadding(10, 10, 10, 10);
			m_FareYWrap.getUnselectedStyle().setPadding(10, 10, 10, 10);
			m_FareYWrap.getSelectedStyle().setPadding(10, 10, 10, 10);
			m_FareYWrap.setScrollableY(true);

			m_PassengerYWrap.setLayout(new BoxLayout(BoxLayout.Y_AXIS));
			m_PassengerYWrap.getStyle().setAlignment(Component.CENTER);
			m_PassengerYWrap.getUnselectedStyle().setAlignment(
					Component.CENTER);
			m_PassengerYWrap.getSelectedStyle().setAlignment(Component.CENTER);
			m_PassengerYWrap.getStyle().setPadding(10, 10, 10, 10);
			m_PassengerYWrap.getUnselectedStyle().setPadding(10, 10, 10, 10);
			m_PassengerYWrap.getSelectedStyle().setPadding(10, 10, 10, 10);
			m_PassengerYWrap.setScrollableY(true);

			// fare report and passenger report x wrappers
			m_FareXWrap = new Container();
			m_FareXWrap.setLayout(new FlowLayout(Component.CENTER));
			m_PassengerXWrap = new Container();
			m_PassengerXWrap.setLayout(new FlowLayout(Component.CENTER));

			// only 3 columns currently for each tab
			m_FareColumns = new Container[3];
			m_PassengerColumns = new Container[3];

			m_Labels = new ArrayList<Label>();

			PaymentTypeListItem[] items = MainAnchorPoint.getAnchor()
					.getConfigData().getPaymentTypeList();
			// The capacity covers the total row plus at most one row per payment type.
			ArrayList<String> types = new ArrayList<String>(items.length + 1);
			ArrayList<String> actuals = new ArrayList<String>(items.length + 1);
			ArrayList<String> expecteds = new ArrayList<String>(
					items.length + 1);

			// grand totals for actual and expected fares
			types.add(LabelsText.total().toUpperCase());
			// Fares are held in cents and shown with two decimals, e.g. 1234 becomes "$12.34". The
			// total row goes first so it sits directly under the headers.
			actuals.add(String.format("$%3.2f", (configData
					.getTotalActualFare()) / 100.0));
			expecteds.add(String.format("$%3.2f", (configData
					.getTotalExpectedFare()) / 100.0));

			// fill fare columns with payment types which have fares

			for (PaymentTypeListItem item : items) {
				Double tempActualFare = (configData.getActualFareForPItem(item) / 100.0);
				// The expected fare is taken as a whole number of cents before dividing.
				Double tempExpectedFare = (double)configData.getExpectedFareForPItem(
						item).intValue() / 100.0;

				// only display fares that are greater than zero
				if (tempActualFare > 0.00 || tempExpectedFare > 0.00) {
					types.add(item.getTypeString());
					actuals.add(String.format("$%3.2f", tempActualFare));
					expecteds.add(String.format("$%3.2f", tempExpectedFare));
				}
			}

			// set fare report columns
			m_FareColumns[0] = makeColumn(LabelsText.type(), types);
			m_FareColumns[1] = makeColumn(LabelsText.actual(), actuals);
			m_FareColumns[2] = makeColumn(LabelsText.expected(), expecteds);

			// right-align the amounts, skipping the column headers
			for (int i = 1; i < m_FareColumns[2].getComponentCount(); i++) {
				Label cActual = UsefulTools.as(Label.class,
						m_FareColumns[1].getComponentAt(i));
				Label cExpected = UsefulTools.as(Label.class,
						m_FareColumns[2].getComponentAt(i));
				// A component not returned as a Label is left as it is.
				if (cActual != null) {
					cActual.getStyle().setAlignment(Component.RIGHT);
					cActual.getUnselectedStyle().setAlignment(Component.RIGHT);
					cActual.getSelectedStyle().setAlignment(Component.RIGHT);
				}

				if (cExpected != null) {
					cExpected.getStyle().setAlignment(Component.RIGHT);
					cExpected.getUnselectedStyle().setAlignment(Component.RIGHT);
					cExpected.getSelectedStyle().setAlignment(Component.RIGHT);
				}
			}

			ArrayList<String> clientCount = new ArrayList<String>();
			ArrayList<String> guestCount = new ArrayList<String>();
			ArrayList<String> attendantCount = new ArrayList<String>();

			// Each passenger column holds a single total, so component 1 is its only value label.
			clientCount.add(Integer.toString(MainAnchorPoint.getAnchor()
					.getConfigData().getTotalClientCount()));
			guestCount.add(Integer.toString(MainAnchorPoint.getAnchor()
					.getConfigData().getTotalGuestCount()));
			attendantCount.add(Integer.toString(MainAnchorPoint.getAnchor()
					.getConfigData().getTotalAttendantCount()));

			// do passenger items
			m_PassengerColumns[0] = makeColumn(LabelsText.clients(), clientCount);
			m_PassengerColumns[1] = makeColumn(LabelsText.guests(), guestCount);
			m_PassengerColumns[2] = makeColumn(LabelsText.attendants(),
					attendantCount);

			// Only the plain and unselected styles are centred here.
			m_PassengerColumns[0].getComponentAt(1).getStyle()
					.setAlignment(Component.CENTER);
			m_PassengerColumns[0].getComponentAt(1).getUnselectedStyle()
					.setAlignment(Component.CENTER);

			m_PassengerColumns[1].getComponentAt(1).getStyle()
					.setAlignment(Component.CENTER);
			m_PassengerColumns[1].getComponentAt(1).getUnselectedStyle()
					.setAlignment(Component.CENTER);

			m_PassengerColumns[2].getComponentAt(1).getStyle()
					.setAlignment(Component.CENTER);
			m_PassengerColumns[2].getComponentAt(1).getUnselectedStyle()
					.setAlignment(Component.CENTER);

			// add columns to x wrap containers
			for (Container c : m_FareColumns)
				m_FareXWrap.addComponent(c);
			for (Container c : m_PassengerColumns)
				m_PassengerXWrap.addComponent(c);

			// margins between display columns
			m_FareXWrap.getStyle().setMargin(2, 15);
			m_FareXWrap.getUnselectedStyle().setMargin(2, 15);

			m_FareYWrap.addComponent(m_FareXWrap);
			m_PassengerYWrap.addComponent(m_PassengerXWrap);

			// Tabs appear in the order added: fare report first, then passenger report.
			m_Tabs.addTab(LabelsText.farereport(), m_FareYWrap);
			m_Tabs.addTab(LabelsText.passengerreport(), m_PassengerYWrap);
		}
	}
}
