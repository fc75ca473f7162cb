package com.quatelin.mdcclient.ui.components.containers.panes;

import com.quatelin.mdcclient.ui.components.containers.prompts.PromptHierarchy;

/**
 * What the prompt answers (ButtonAnswer, PickPayAnswer) and the inbound prompt updates need from a
 * screen showing a PromptHierarchy, whether or not it has a left button column.
 */
public interface PromptPaneInterface
{
	/**
	 * Shows the page after the current one; on the last page the current page is shown again.
	 */
	public void displayNextPage();

	/**
	 * Shows the page before the current one; on the first page the current page is shown again.
	 */
	public void displayPrevPage();

	/**
	 * @return the prompts shown by this pane
	 */
	public PromptHierarchy getPromptHierarchy();

	/**
	 * @return the pane type sent with the prompt answers (1 pre-inspection, 2 trip prompts,
	 *         3..5 custom tabs 1..3)
	 */
	public int getPromptPaneType();

	/**
	 * Repaints the pane after its answers were changed from outside.
	 */
	public void refresh();

	/**
	 * Rebuilds the pane from a fresh prompt book.
	 */
	public void reset();
}
