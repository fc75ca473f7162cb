/*
 * Builds the whole prompt UI tree for a book: one page hierarchy per book page, in book order,
 * each given the same width. build walks the pages and builds each one. getAllPrompts flattens
 * every page, paragraph and prompt into one list in that nesting order.
 */
package com.quatelin.mdcclient.ui.components.containers.prompts;

import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.interfaces.Buildable;
import com.quatelin.mdcclient.lib.objects.prompts.PromptBook;
import com.quatelin.mdcclient.lib.objects.prompts.PromptPage;
import com.sun.lwuit.Display;

import java.util.ArrayList;
import java.util.Iterator;

public class PromptHierarchy extends ArrayList<PromptPageHierarchy> implements Buildable {
    private PromptBook m_Book;
    /**
     * Width shared by all pages; a zero passed to the constructor is replaced by the display
     * width.
     */
    private int m_MaxWidth = 0;

    public PromptHierarchy(PromptBook book, int maxWidth) {
        // Start and finish are logged only when the UI debug category is set in the logger flags.
        if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0)
            RMLogger.getInstance().log(this,"Beginning building of PromptHierarchy",RMLogger.DEBUG_CAT_UI);
        m_Book = book;
        m_MaxWidth = (maxWidth == 0 ? Display.getInstance().getDisplayWidth() : maxWidth);
        Iterator pageIterator = m_Book.iterator();
        while(pageIterator.hasNext()) {
            PromptPage currentPage = (PromptPage) pageIterator.next();
            add(new PromptPageHierarchy(currentPage, m_MaxWidth));
        }
        if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0)
            RMLogger.getInstance().log(this,"Finished building of PromptHierarchy",RMLogger.DEBUG_CAT_UI);
    }

    /**
     * Builds pages in list order; each page builds its paragraphs, which in turn build their
     * prompts.
     */
    public void build() {
        Iterator pageIterator = iterator();
        while(pageIterator.hasNext()) {
            PromptPageHierarchy currentPage = (PromptPageHierarchy) pageIterator.next();
            currentPage.build();
        }
    }

    public PromptPageHierarchy getPage(int index) {
        return get(index);
    }

    // utility methods
    public ArrayList<PromptContainer> getAllPrompts() {
        // Returns a new list on each call, so adding to or removing from it leaves the hierarchy
        // unchanged, while the prompt objects in it are the same ones the hierarchy holds.
        ArrayList<PromptContainer> allPrompts = new ArrayList<PromptContainer>();
        Iterator pageIterator = iterator();
        while(pageIterator.hasNext()) {
            PromptPageHierarchy currentPage = (PromptPageHierarchy) pageIterator.next();
            Iterator paragraphIterator = currentPage.iterator();
            while(paragraphIterator.hasNext()) {
                PromptParagraphHierarchy currentParagraph = (PromptParagraphHierarchy) paragraphIterator.next();
                Iterator promptIterator = currentParagraph.iterator();
                while(promptIterator.hasNext()) {
                    PromptContainer currentPrompt = (PromptContainer) promptIterator.next();
                    allPrompts.add(currentPrompt);
                }
            }
        }
        return allPrompts;
    }
}
