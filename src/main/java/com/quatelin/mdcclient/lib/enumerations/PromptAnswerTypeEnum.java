/*
 * Prompt answer kinds numbered 1 to 8, equal in value to PromptsListItemEnum's answer formats
 * MONEY through BUTTON; no kind uses 0.
 */
package com.quatelin.mdcclient.lib.enumerations;

public class PromptAnswerTypeEnum
{
	public static final int MONEY = 1;
	public static final int NUMBER = 2;
	public static final int ALPHA = 3;
	public static final int LIST = 4;
	public static final int COUNTER = 5;
	public static final int RADIO = 6;
	public static final int SIGNATURE = 7;
	public static final int BUTTON = 8;
}
