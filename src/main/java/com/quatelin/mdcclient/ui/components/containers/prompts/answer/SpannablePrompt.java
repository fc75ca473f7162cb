package com.quatelin.mdcclient.ui.components.containers.prompts.answer;

/**
 * Reports how far a prompt spans vertically and horizontally.
 */
public interface SpannablePrompt {

	/**
	 * @return vertical span
	 */
	public int getVSpan();

	/**
	 * @return horizontal span
	 */
	public int getHSpan();

}
