package com.quatelin.mdcclient.lib.enumerations;

public class PromptsListItemEnum
{
	/**
	 * The answer format lives in the low byte. With this mask, a format value of up to 255 reads
	 * back unchanged, and codes 0 to 15 are assigned.
	 */
	public static final int PRMTYPE_ANSWERFORMAT_MASK		=	0x000000FF;
	public static final int PRMTYPE_ANSWERFORMAT_BLANK		=		0;
	public static final int PRMTYPE_ANSWERFORMAT_MONEY		=		1;
	public static final int PRMTYPE_ANSWERFORMAT_NUMBER		=		2;
	public static final int PRMTYPE_ANSWERFORMAT_ALPHANUM	=		3;
	public static final int PRMTYPE_ANSWERFORMAT_PICKLIST	=		4;
	public static final int PRMTYPE_ANSWERFORMAT_COUNTER	=		5;
	public static final int PRMTYPE_ANSWERFORMAT_PICKBTNS	=		6;
	public static final int PRMTYPE_ANSWERFORMAT_SIG_PNG	=		7;
	public static final int PRMTYPE_ANSWERFORMAT_BUTTON		=		8;
	public static final int PRMTYPE_ANSWERFORMAT_HTML		=		9;
	public static final int PRMTYPE_ANSWERFORMAT_NFC		=		10;
	public static final int PRMTYPE_ANSWERFORMAT_11			=		11;
	public static final int PRMTYPE_ANSWERFORMAT_12			=		12;
	public static final int PRMTYPE_ANSWERFORMAT_13			=		13;
	public static final int PRMTYPE_ANSWERFORMAT_14			=		14;
	public static final int PRMTYPE_ANSWERFORMAT_15			=		15;
	
	public static final int PRMTYPE_FLAG_bit7			=									0x00000080;
	
	/**	PRMBTN_ACTION_xxx are used when answerFormat is BUTTON.			*/
	public static final int PRMBTN_ACTION_NOTIFY=										0x00000001;		// send ANSWER or prmAnswer json object to server in notification page.
	/**
	 * Action values are split into a base in the low nibble and modifiers in the high nibble.
	 */
	public static final int PRMBTN_ACTION_SEND_ALL=										0x00000002;		// send ANSWERS or prmAnswers json array _and_ exit prompts.
	
	/**
	 * Modifiers are ORed onto a base. SEND_ALL|CONFIRM is 0x42, which splits into base 2 and
	 * modifier 0x40 through the masks below.
	 */
	public static final int PRMBTN_ACTION_CONFIRM=										0x00000040;		// post a confirmation page with prompt/value pair before continuing.
	public static final int PRMBTN_ACTION_RESET_ALL=									0x00000080;		// assign 'null' to all prompt values and go back to the first in group.
	
	public static final int PRMBTN_ACTION_BASE_MASK=									0x0000000F;
	public static final int PRMBTN_ACTION_MODIFIER_MASK=								0x000000F0;
	
	/**
	 * These are whole base codes (10 is 0xA), not bits. They fit under BASE_MASK and must not be
	 * ORed with other base codes.
	 */
	public static final int PRMBTN_ACTION_NEXT_PAGE=									10;
	public static final int PRMBTN_ACTION_PREV_PAGE=									11;
	
	
	/**
	 * Behaviour bits, one per flag, kept in a field separate from the button actions above, so
	 * values may overlap those.
	 */
	public static final int PRMBHV_LOOP=												0x00000001;		// repeat (loop) prompt until cancel (i.e. Ride note).
	public static final int PRMBHV_OPTIONAL=											0x00000002;		// prompt is optional (one press does nothing).
	public static final int PRMBHV_KEEPVAL=												0x00000004;		// set answer value from promptValue.
	public static final int PRMBHV_ACROSS_OK=											0x00000008;		// buttongroup is flexible, menu can cross pages
	
	
	public static final int PRMBHV_TXT_RIGHT=											0x00000010;		// 0 = left,1 = right for Alpha, 0 = up,1 = down for numeric.
	public static final int PRMBHV_VERT=												0x00000020;		// button group is vertical.
	public static final int PRMBHV_MUST_BE_NON_EMPTY=									0x00000040;		// Prompt must have non-blank text.

	/**	mPrompt.dispFlags							bit assignments.				*/
	public static final int DISPLAY_FARE_AMT=											0x00000001;
	public static final int ENFORCE_NON_ZERO_FARE=										0x00000002;

	
	/**
	 * The remaining dispFlags bits, 2 to 7, hold no assigned meaning.
	 */
	public static final int RESERVED1 =					0x00000004;
	public static final int RESERVED2 =					0x00000008;
	public static final int RESERVED3 =					0x00000010;
	public static final int RESERVED4 =					0x00000020;
	public static final int RESERVED5 =					0x00000040;
	public static final int RESERVED6 =					0x00000080;
	
}
