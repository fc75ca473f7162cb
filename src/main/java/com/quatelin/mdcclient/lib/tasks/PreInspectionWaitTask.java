/*
 * Shows the pre-inspection prompts in a modal task. execute() reads the pre-inspection list from
 * the config data first, then spins with Thread.yield() until the config's prompts list is
 * non-null, with no time limit. Only then does it build a PromptBook from that list and show it in
 * a new PromptPane.
 */
package com.quatelin.mdcclient.lib.tasks;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.framework.listitem.PromptsListItem;
import com.quatelin.mdcclient.lib.objects.prompts.PromptBook;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.containers.panes.PromptPane;

public class PreInspectionWaitTask extends AndroidTaskImpl {

  public PreInspectionWaitTask() {
    super("Waiting for prompts.  Please wait.", true);
  }

  @Override
  public void execute() throws Exception {
    PromptPane prePromptPane = null;
    String preInspectionString = MainAnchorPoint.getAnchor().getConfigData().getPreInspectionList();
    // wait until the prompts list has been loaded
    PromptsListItem[] configListItems = MainAnchorPoint.getAnchor().getConfigData().getPromptsList();
    // Re-reads the prompts list on each pass, because only a non-null result ends the loop; the
    // list itself is not used afterwards.
    while(configListItems == null) {
      Thread.yield();
      configListItems = MainAnchorPoint.getAnchor().getConfigData().getPromptsList();
    }

    prePromptPane = new PromptPane(new PromptBook(
        preInspectionString), 1);
    UIController.getInstance().show(prePromptPane);
  }
}
