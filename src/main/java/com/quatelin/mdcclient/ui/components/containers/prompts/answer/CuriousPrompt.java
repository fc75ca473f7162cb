package com.quatelin.mdcclient.ui.components.containers.prompts.answer;

/**
 * This interface will allow one to plug into the prompts pane and be given certain 
 * indications of when the pane pages.
 */
public interface CuriousPrompt
{
	/**
	 * Called each time the prompts pane turns a page. It carries no page details.
	 */
	public void onPageTurned();
}
