/*
 * Describes one call participant: an index, name parts and a state code. State lists the codes 0
 * to 12, converts each to and from its name, and maps each to an in-call presence number through
 * getInCallPresence. getName gives "UNKNOWN" and parseString gives -1 for anything unlisted.
 */
package com.milalia.eptt.core.common;

public final class Participant {

	public static final class State
	{
		public static final int UNAVAILABLE = 0;
		public static final int WAITING_FOR_ANSWER = 1;
		public static final int JOINED = 2;
		public static final int LEFT = 3;
		public static final int SERVER_RESOURCES = 4;
		public static final int SIGNED_OUT = 5;
		public static final int NOT_RESPONDING = 6;
		public static final int BUSY = 7;
		public static final int DND = 8;
		public static final int SILENT = 9;
		public static final int CALL_DROPPED = 10;
		public static final int CIRCUIT_CALL = 11;
		public static final int OVERRIDE = 12;
		
		public static final String getName(int state)
		{
			switch(state)
			{
			case UNAVAILABLE:
				return "UNAVAILABLE";
			case WAITING_FOR_ANSWER:
				return "WAITING_FOR_ANSWER";
			case JOINED:
				return "JOINED";
			case LEFT:
				return "LEFT";
			case SERVER_RESOURCES:
				return "SERVER_RESOURCES";
			case SIGNED_OUT:
				return "SIGNED_OUT";
			case NOT_RESPONDING:
				return "NOT_RESPONDING";
			case BUSY:
				return "BUSY";
			case DND:
				return "DND";
			case SILENT:
				return "SILENT";
			case CALL_DROPPED:
				return "CALL_DROPPED";
			case CIRCUIT_CALL:
				return "CIRCUIT_CALL";
			case OVERRIDE:
				return "OVERRIDE";
			}
			return "UNKNOWN";
		}
		
		public static final int parseString(String state)
		{
			// Exact, case-sensitive match; a null state throws NullPointerException from the
			// String switch.
			switch(state)
			{
			case "UNAVAILABLE":
				return UNAVAILABLE;
			case "WAITING_FOR_ANSWER":
				return WAITING_FOR_ANSWER;
			case "JOINED":
				return JOINED;
			case "LEFT":
				return LEFT;
			case "SERVER_RESOURCES":
				return SERVER_RESOURCES;
			case "SIGNED_OUT":
				return SIGNED_OUT;
			case "NOT_RESPONDING":
				return NOT_RESPONDING;
			case "BUSY":
				return BUSY;
			case "DND":
				return DND;
			case "SILENT":
				return SILENT;
			case "CALL_DROPPED":
				return CALL_DROPPED;
			case "CIRCUIT_CALL":
				return CIRCUIT_CALL;
			case "OVERRIDE":
				return OVERRIDE;
			}
			return -1;
		}
		
		/**
		 * Maps the Participant State to our internal InCall Presence State
		 * 
		 * @param state - Participant State
		 * @return InCall Presence State
		 */
		public static int getInCallPresence(int state)
		{
			// JOINED gives 1; UNAVAILABLE, WAITING_FOR_ANSWER and LEFT give 0; OVERRIDE gives 2;
			// DND gives 3; SERVER_RESOURCES, SIGNED_OUT, NOT_RESPONDING, BUSY and CALL_DROPPED
			// give 4; SILENT gives 5; CIRCUIT_CALL gives 7.
			switch (state)
			{
			case JOINED:
				return 1;
			
			case UNAVAILABLE:
			case WAITING_FOR_ANSWER:
			case LEFT:
				return 0;
			
			case DND:
				return 3;
			
			case OVERRIDE:
				return 2;
			
			case SILENT:
				return 5;
			
			case CIRCUIT_CALL:
				return 7;
				
			case SERVER_RESOURCES:
			case SIGNED_OUT:
			case NOT_RESPONDING:
			case BUSY:
			case CALL_DROPPED:
				return 4;
			}
			// All 13 states are handled above, so only a code outside 0 to 12 falls through here,
			// and it is reported like JOINED.
			return 1;
		}
	}
	public int index;
	public String name;
	public String firstName;
	public String lastName;
	/**
	 * One of the State codes.
	 */
	public int state;
	
}
