package com.quatelin.mdcclient.lib.utils;

import java.util.Calendar;
import java.util.Date;

public final class CalendarHelpers
    {
        private CalendarHelpers() {}
        
        /**
         * Pads 0 to 9 with a leading zero, e.g. 7 becomes "07". Values of 100 or more come out in
         * full.
         */
        private static String twoDigitString(int val)
            {
                String result = "";
                
                if (val == 0)
                    {
                        result = "00";
                    }
                else if (val / 10 == 0)
                    {
                        result = "0" + val;
                    }
                else
                    {
                        result = String.valueOf(val);
                    }
                
                return result;
            }
        
        /**
         * Return a timestamp using the following format:
         * <p>MM/dd/yyyy HH:mm</p>
         *
         * @param cal the Calendar from which the value will be retrieved.
         * @return  a Date/Time string formatted specifically like: 04/08/2005 21:32
         */   
        public static String getTimestamp(Calendar cal)
            {
                // Calendar.MONTH is zero-based, hence the +1. The year is not padded.
                String month = String.valueOf(cal.get(Calendar.MONTH) + 1);
                String day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
                String year = String.valueOf(cal.get(Calendar.YEAR));
                String hour = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
                String minute = String.valueOf(cal.get(Calendar.MINUTE));
                
                month = ((month.length() == 1) ? ("0" + month) : month);
                day = ((day.length() == 1) ? ("0" + day) : day);
                hour = ((hour.length() == 1) ? ("0" + hour) : hour);
                minute = ((minute.length() == 1) ? ("0" + minute) : minute);
                
                return new String(month + "/" + day + "/" + year + " " + hour + ":" + minute);
            }
        
        
        /**
         * Static to convert a long milliseconds value into a String in the 
         * following YYYYMMDDHHMMSS format
         * 
         * @param _time The milliseconds since 1970 to convert
         * @return The String representation of the YYYYMMDDHHMMSS format
         */
        public static String getDateTimeStringFromLong(
         		long _time
           )
        {
        	
            StringBuffer formattedDateTime = new StringBuffer();
            Date dt = new Date(_time);
            Calendar cal = Calendar.getInstance();
                        
            cal.setTime(dt);
            
            formattedDateTime.append(cal.get(Calendar.YEAR));
            formattedDateTime.append(StringHelpers.withLeadingZeros((cal.get(Calendar.MONTH) + 1), 2));
            formattedDateTime.append(StringHelpers.withLeadingZeros(cal.get(Calendar.DAY_OF_MONTH), 2));
            formattedDateTime.append(StringHelpers.withLeadingZeros(cal.get(Calendar.HOUR_OF_DAY), 2));
            formattedDateTime.append(StringHelpers.withLeadingZeros(cal.get(Calendar.MINUTE), 2));
            formattedDateTime.append(StringHelpers.withLeadingZeros(cal.get(Calendar.SECOND), 2));
            
            return formattedDateTime.toString();

        }

        
        /**
         * Static to convert a utc long milliseconds value into a String in the 
         * following YYYYMMDDHHMMSS format - using local parameters, but ajusting to UTC
         * 
         * @param _time The milliseconds since 1970 to convert
         * @return The String representation of the YYYYMMDDHHMMSS format
         */
        public static String getUTCDateTimeStringFromLongLocalTime(
         		long _time
           )
        {
            
            Calendar cal = Calendar.getInstance();
            
            // Uses the zone offset for the current date, not for _time. Era 1 is AD.
            int iOffset =
            	cal.getTimeZone().getOffset(1,cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),
            			cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.DAY_OF_WEEK),
            			cal.get(Calendar.MILLISECOND));
            
            
        	// Subtracting the offset turns local time into UTC. In UTC-5 the offset is -18000000
        	// ms, so five hours are added.
        	Date dt = new Date(_time - iOffset);
            
            return getDateTimeStringFromLong(dt.getTime());

        }

        
        /**
         * Static to convert a hex string of milliseconds since 1970 into 
         * a java.util.Date
         * 
         * @param hex The hex value to convert
         * @return The java.util.Date representation of the value
         */
        public static Date getLocalDateTimeFromUTCHex(
         		String hex
           )
        {

            // Throws NumberFormatException on text that is not hex. For example, "3e8" gives 1000
            // ms after the epoch.
            long longTime = Long.parseLong(hex,16);
            
            return new Date(longTime);

        }
        
        
        /**
         * Formats a Date object into a String following a 
         * HHMM format
         * 
         * @param _time The Date to format into HHMM
         * @return The String representation of the HHMM format
         */
        public static String formatHHMM(
        		Date _time
        		)
        {
        	 Calendar cal = Calendar.getInstance();
             
             cal.setTime(_time);
             
             return StringHelpers.withLeadingZeros(cal.get(Calendar.HOUR_OF_DAY), 2) +
             	    StringHelpers.withLeadingZeros(cal.get(Calendar.MINUTE), 2);

        }
        
        
        /**
         * Formats a Date object into a String following a 
         * HH:MM format
         * 
         * @param _time The Date to format into HH:MM
         * @return The String representation of the HH:MM format
         */
        public static String formatHHcolonMM(
        		Date _time
        		)
        {
        	 String td = formatHHMM(_time);
             
        	 // Depends on formatHHMM always returning exactly four digits.
        	 return (td.substring(0,2) + ":" + td.substring(2,4)); 
        }
        
        
        /**
         * Formats a duration in seconds into a String following a 
         * hh:mm:ss format
         * 
         * @param _sec The duration in seconds
         * @return The String representation of the hh:mm:ss format
         */
        public static String getDurationFromSeconds(int _sec)
        {
            // Example: 3725 seconds gives 1 h, 2 min, 5 s, formatted as "01:02:05".
            int hr = _sec / 3600;
            int min = (_sec % 3600) / 60;
            int sec = _sec % 60;
            
            return twoDigitString(hr) + ":" + twoDigitString(min) + ":" + twoDigitString(sec);
        }
        
        
        
        /**
         * Formats a duration in seconds into a String such as
         * "1 hour 5 min 30 sec ", leaving out parts that are zero
         * 
         * @param _sec The duration in seconds
         * @return The formatted duration
         */
        public static String getDurationFromSecondsFormatted(int _sec)
        {
            // Example: 3930 seconds gives "1 hour 5 min 30 sec ", with a trailing space. Zero
            // seconds gives an empty string.
            int hr = _sec / 3600;
            int min = (_sec % 3600) / 60;
            int sec = _sec % 60;
            
            StringBuffer result = new StringBuffer();
            
            if (hr > 0)
                {
	                result.append(hr);
	            	result.append(" hour ");
                }

            if (min > 0)
            	{ 
	                result.append(min);
	            	result.append(" min ");
            	}
            
            if (sec > 0)
        		{
	                result.append(sec);
	            	result.append(" sec ");
        		}
            
            return result.toString();
        }
            
    }
