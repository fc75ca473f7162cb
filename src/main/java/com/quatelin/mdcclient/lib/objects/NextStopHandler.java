/*
 * Fills the labels of a next-stop display: one label showing schedule adherence as text, and a
 * nine-label table of titles, values and continuation cells for scheduled time, ETA and stop name.
 * getTableLabel reuses the caller's array, creating the labels on first use, and reads the shared
 * SAModel status and the logon configuration to color and hide cells. The stop name is split onto
 * its continuation cell by a pixel width from setStopColumnWidth, so that setter must run before
 * getTableLabel for its width to apply.
 */
package com.quatelin.mdcclient.lib.objects;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.CalendarHelpers;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.ui.components.labels.LargeLabel;
import com.quatelin.mdcclient.ui.components.labels.MediumLabel;
import com.sun.lwuit.Component;
import com.sun.lwuit.Font;

import java.util.Date;

public class NextStopHandler {
	
	private static final String STOP_LABEL = "Stop";
	private static final String SCHEDULE_LABEL = "Sched";
	private static final String ETA_LABEL = "ETA";
	/**
	 * Slots in the nine-entry label array: 0-2 are the title row, 3-5 the value row and 6-8 the
	 * continuation row, each ordered schedule, ETA, stop.
	 */
	private static final int TBL_SCHEDULE_TITLE = 0;
	private static final int TBL_ETA_TITLE = 1;
	private static final int TBL_STOP_TITLE = 2;
	private static final int TBL_SCHEDULE = 3;
	private static final int TBL_ETA = 4;
	private static final int TBL_STOP = 5;
	private static final int TBL_SCHEDULE_CONT = 6;
	private static final int TBL_ETA_CONT = 7;
	private static final int TBL_STOP_CONT = 8;
	/**
	 * Extra pixels added to the schedule and ETA title labels' current width to form their
	 * preferred width.
	 */
	private static final int PREF_COLUMN_WIDTH = 200;
	
	/**
	 * Marks that no space has been seen yet while wrapping the stop name; -1 is never a character
	 * index.
	 */
	private static final int NO_SPACE = -1;
	/**
	 * Pixel width the stop name may fill before wrapping; stays 600 until setStopColumnWidth
	 * passes a non-zero value.
	 */
	private int stopColumnWidth = 600;
	/**
	 * Scratch state for the stop-name wrap, reset on each getTableLabel call before the loop uses
	 * it.
	 */
	private Font f;
	private int columnCharLimit;
	private int widest;
	private StringBuffer sb;
	private int spaceHolder;
	private int counter;
	
	public LargeLabel getSALabel(SAModel.ScheduleAdherenceDO scheduleAdherence) {
		LargeLabel label_SA = new LargeLabel();
		label_SA.getStyle().setAlignment(Component.CENTER);
		label_SA.getStyle().setBgTransparency(255, false);
		
		if (scheduleAdherence == null) {
			label_SA.setText("");
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L) {
				RMLogger.getInstance().log(this, "The schedule Adherence is null.", RMLogger.DEBUG_CAT_FLOW);
			}
			return label_SA;
		}
		
		// With a non-null adherence value the text is the formatted duration plus a status suffix;
		// a status other than the three handled leaves the bare duration and the default colors.
		if (scheduleAdherence.getAdherence() != null) {
			// Any exception while formatting is logged and leaves the label with no text set.
			try {
				String curr_schedule = CalendarHelpers.getDurationFromSecondsFormatted(scheduleAdherence.getScheduleAdherenceInSeconds());
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L) {
					RMLogger.getInstance().log(this, "The schedule Adherence is: " + scheduleAdherence.getAdherence() + curr_schedule, RMLogger.DEBUG_CAT_FLOW);
				}
				if (scheduleAdherence.getStatus() == SAModel.BEHIND) {
					//MODE_BLACK_TEXT_WHITE_BACK
					curr_schedule = curr_schedule + " BEHIND";
					label_SA.getStyle().setBgColor(0xFFFFFFFF);
					label_SA.getStyle().setFgColor(0xFF000000);
				} else if (scheduleAdherence.getStatus() == SAModel.ONTIME) {
					//MODE_BLACK_TEXT_WHITE_BACK
					curr_schedule = "ON TIME";
					label_SA.getStyle().setBgColor(0xFFFFFFFF);
					label_SA.getStyle().setFgColor(0xFF000000);
				} else if (scheduleAdherence.getStatus() == SAModel.EARLY) {
					//MODE_WHITE_TEXT_BLACK_BACK
					curr_schedule = curr_schedule + " AHEAD";
					label_SA.getStyle().setBgColor(0xFF000000);
					label_SA.getStyle().setFgColor(0xFFFFFFFF);
				}
				label_SA.setText(curr_schedule);
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L) {
					RMLogger.getInstance().log(this, "SA label text: " + curr_schedule, RMLogger.DEBUG_CAT_FLOW);
				}
			} catch (Exception e) {
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0L) {
					RMLogger.getInstance().log(this, "Error grabbing SA value: " + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
				}
			}
		}
		return label_SA;
	}
	
	public MediumLabel[] getTableLabel(MediumLabel[] table_label, AddressDO endPoint, long etaTimeOf) {
		
		// The array must hold at least nine entries; a null first slot is taken to mean all nine
		// are unset, so all are created together and later calls reuse them.
		if (table_label[TBL_SCHEDULE_TITLE] == null) {
			for (int i = 0; i < 9; i++) {
				table_label[i] = new MediumLabel();
			}
		}
		
		table_label[TBL_SCHEDULE_TITLE].setText(SCHEDULE_LABEL);
		// The ETA title is hidden when the logon response says so
		table_label[TBL_ETA_TITLE].setText(ETA_LABEL);
		if(MainAnchorPoint.getAnchor().getConfigData().getLogonResponse().isVimaEtaHidden()) {
		    table_label[TBL_ETA_TITLE].setText("");
		}
		table_label[TBL_STOP_TITLE].setText(STOP_LABEL);
		
		// Preferred width is the label's current laid-out width plus PREF_COLUMN_WIDTH, e.g. 80 px
		// becomes 280 px.
		table_label[TBL_SCHEDULE_TITLE].setPreferredW(
				table_label[TBL_SCHEDULE_TITLE].getWidth() + PREF_COLUMN_WIDTH);
		table_label[TBL_ETA_TITLE].setPreferredW(
				table_label[TBL_ETA_TITLE].getWidth() + PREF_COLUMN_WIDTH);
		
		// The ETA value cell's colors follow the shared SAModel status: on time or behind gives
		// black on white, any other status white on black; with no adherence the previous colors
		// stay.
		if (SAModel.getInstance().getScheduleAdherence() != null) {
            int status = SAModel.getInstance().getScheduleAdherence().getStatus();
            if (table_label[TBL_ETA] != null) {
            	table_label[TBL_ETA].getStyle().setBgTransparency(255, false);
            	if (status == SAModel.ONTIME || status == SAModel.BEHIND){
            		//MODE_BLACK_TEXT_WHITE_BACK
            		table_label[TBL_ETA].getStyle().setBgColor(0xFFFFFFFF);
            		table_label[TBL_ETA].getStyle().setFgColor(0xFF000000);
            	} else {
            		//MODE_WHITE_TEXT_BLACK_BACK
            		table_label[TBL_ETA].getStyle().setBgColor(0xFF000000);
            		table_label[TBL_ETA].getStyle().setFgColor(0xFFFFFFFF);
            	}
            } else if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L) {
            	RMLogger.getInstance().log(this, "ETA section of table in NextStopHandler is null; no color modifications done.", RMLogger.DEBUG_CAT_FLOW);
            }
		}
		
		if (endPoint != null) {
			try {
				String schedTime = endPoint.getFormattedStopTime();
				table_label[TBL_SCHEDULE].setText(schedTime);
			} catch (Exception e) {
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L) {
					RMLogger.getInstance().log(this, "Couldn't find scheduled stop time: " + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_FLOW);
				}
				table_label[TBL_SCHEDULE].setText("");
			}
		}
		
		if (endPoint != null) {
			try {							
				Date eta = new Date();
				Date asOf = new Date();
	        	if ((endPoint.getETA() != null) && (endPoint.getETA().length() > 0)) {
	        		// ETA is a count of seconds after etaTimeOf, a millisecond time; e.g. "300"
	        		// gives 300000 ms, so an etaTimeOf of 10:00 shows 10:05. A non-numeric string
	        		// throws and the catch blanks both ETA cells.
	        		Long ETAoffset = Long.parseLong(endPoint.getETA()) * 1000;   // convert ETA to msec so we can add timer to it
	        		eta.setTime(etaTimeOf + ETAoffset);    
	    			asOf.setTime(etaTimeOf);
	    			String etaTime = CalendarHelpers.formatHHcolonMM(eta);
	    			table_label[TBL_ETA].setText(etaTime);
	        	} else {
	        		table_label[TBL_ETA].setText("");
	        		table_label[TBL_ETA_CONT].setText("");
	        	}
   			} catch (Exception e) {
				table_label[TBL_ETA].setText("");
				table_label[TBL_ETA_CONT].setText("");
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0L) {
					RMLogger.getInstance().log(this, "ETA calculation failed: " + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
				}
			}
		}
		
		// Both stop cells start as a single space so they keep that value when no wrap happens.
		table_label[TBL_STOP].setText(" ");
		table_label[TBL_STOP_CONT].setText(" ");
		// A null endPoint makes the first call below throw, and the catch turns that into two
		// empty stop cells.
		try {
			String addr = endPoint.getCommonName();
			if ((addr == null) || (addr.equals(""))) {
				addr = endPoint.getAddrLine1();
			}
			if ((addr == null) || (addr.equals(""))) {
				addr = endPoint.getAddrLine2();
			}
			table_label[TBL_STOP].setText(addr);

			// Wrap the stop name onto a second line when it exceeds the column width
			f = table_label[TBL_STOP].getStyle().getFont();
			widest = f.charWidth('W');
			// The character limit assumes every character is as wide as 'W'; e.g. 600 px over 20
			// px gives 30. A zero width throws and is caught below.
			columnCharLimit = stopColumnWidth/widest;
			sb = new StringBuffer();
			spaceHolder = NO_SPACE;
			counter = 0;
			
			// Copies characters until counter reaches the limit; the check runs before each next
			// character, so a name of exactly the limit stays on one line. Once over, the first
			// line ends before the last space seen and the text after that space goes to the
			// continuation cell; with no space the name is cut at the limit. E.g. limit 10, "MAIN
			// ST AND 5TH" gives "MAIN ST" and "AND 5TH". The continuation text is not wrapped
			// again.
			for (char ch : addr.toCharArray()) {
				if (counter >= columnCharLimit) {
					if (spaceHolder != NO_SPACE) {		
						table_label[TBL_STOP].setText(sb.toString().substring(0, spaceHolder));
						table_label[TBL_STOP_CONT].setText(addr.substring(spaceHolder+1));
						break;
					} else {
						table_label[TBL_STOP].setText(sb.toString());
						table_label[TBL_STOP_CONT].setText(addr.substring(counter));
						break;
					}
				} else {
					if (ch == ' ') {
						spaceHolder = counter;
					}
					sb.append(ch);
					counter++;
				}
			}
			
		} catch (Exception e) {
			table_label[TBL_STOP].setText("");
			table_label[TBL_STOP_CONT].setText("");
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0L) {
				RMLogger.getInstance().log(this, "Could not get stop info: " + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
			}
		}
		
		// The schedule continuation cell is always emptied.
		table_label[TBL_SCHEDULE_CONT].setText("");
		
		return table_label;
	}
	
	public void setStopColumnWidth(int prefWidth) {
		// Zero is ignored so the current width is kept; any other value, negative included, is
		// taken as is.
		if (prefWidth != 0) {
			stopColumnWidth = prefWidth;
		}
	}

}
