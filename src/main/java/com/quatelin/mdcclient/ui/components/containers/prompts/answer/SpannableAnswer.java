package com.quatelin.mdcclient.ui.components.containers.prompts.answer;

/**
 * Reports how far an answer spans vertically and horizontally.
 */
public interface SpannableAnswer {

	/**
	 * @return vertical span
	 */
	public int getVSpan();

	/**
	 * @return horizontal span
	 */
	public int getHSpan();

}
