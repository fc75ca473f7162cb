/*
 * Turns one prompt page into paragraph hierarchies laid side by side in a one-row table, each
 * paragraph given an equal share of the width. After building the paragraphs, the constructor
 * decides whether the page allows skipping and looping. Each is allowed only if every prompt on
 * the page carries that flag, and then every prompt is marked valid for it. build fills the page
 * container from the paragraphs' built containers, so it must run before getContainer shows
 * anything.
 */
package com.quatelin.mdcclient.ui.components.containers.prompts;

import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.interfaces.Buildable;
import com.quatelin.mdcclient.lib.objects.prompts.PromptPage;
import com.quatelin.mdcclient.lib.objects.prompts.PromptParagraph;
import com.sun.lwuit.Container;
import com.sun.lwuit.table.TableLayout;

import java.util.ArrayList;
import java.util.Iterator;

public class PromptPageHierarchy extends ArrayList<PromptParagraphHierarchy> implements Buildable {
    private PromptPage m_Page;
    private boolean m_isOptionalAllowed = false;
    private boolean m_isLoopingAllowed = false;
    /**
     * Table with one row and one column per paragraph of the page.
     */
    private Container m_PageContainer;

    public PromptPageHierarchy(PromptPage page, int maxWidth) {
        m_Page = page;
        m_PageContainer = new Container();
        m_PageContainer.setLayout(new TableLayout(1, m_Page.size()));
        Iterator paragraphIterator = m_Page.iterator();
        while(paragraphIterator.hasNext()) {
            PromptParagraph currentParagraph = (PromptParagraph) paragraphIterator.next();
            // Rounds the share up: with maxWidth 240 and 7 paragraphs, 240/7 is 34 with remainder
            // 2, so each paragraph gets 35. The division sits inside the loop, so an empty page
            // never divides by zero.
            int remainder = maxWidth % m_Page.size();
            int paragraphWidth = maxWidth/m_Page.size();
            if(remainder != 0) {
                paragraphWidth ++;
            }
            add(new PromptParagraphHierarchy(currentParagraph, paragraphWidth));
        }

        // getAllPrompts builds a fresh list on each call, so each check and marking loop walks the
        // prompts again.
        m_isOptionalAllowed = checkOptional(getAllPrompts());
        // Prompts are marked only when all of them are optional; if any one is not, none are
        // marked and a warning is logged under the warn debug category.
        if(m_isOptionalAllowed) {
            Iterator promptIterator = getAllPrompts().iterator();
            while(promptIterator.hasNext()) {
                PromptContainer currentPrompt = (PromptContainer) promptIterator.next();
                currentPrompt.setOptionalValid(true);
            }
        } else {
            if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0)
                RMLogger.getInstance().log(this, "optional prompt was defined, but not all prompts are optional!  not printing skip buttons.", RMLogger.DEBUG_CAT_WARN);
        }

        // Looping follows the same all-or-nothing rule as optional.
        m_isLoopingAllowed = checkLooping(getAllPrompts());
        if(m_isLoopingAllowed) {
            Iterator promptIterator = getAllPrompts().iterator();
            while(promptIterator.hasNext()) {
                PromptContainer currentPrompt = (PromptContainer) promptIterator.next();
                currentPrompt.setLoopingValid(true);
            }
        } else {
            if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0)
                RMLogger.getInstance().log(this, "looping prompt was defined, but not all prompts are looped!  disallowing multiple answers.", RMLogger.DEBUG_CAT_WARN);
        }
    }

    public boolean isLoopingAllowed() {
        return m_isLoopingAllowed;
    }

    public boolean isOptionalAllowed() {
        return m_isOptionalAllowed;
    }

    public static boolean checkLooping(ArrayList<PromptContainer> list) {
        // Null or empty lists count as looping; otherwise the scan returns false at the first
        // prompt whose item is not looped.
        if(list == null || list.isEmpty()) return true;
            // an empty page is kind of degenerate, but we will consider that looping
            // will act the same as a page with only looping prompts.
        Iterator i = list.iterator();
        while(i.hasNext()) {
            if(!((PromptContainer) i.next()).getPromptItem().isLooped()) {
                // 1 falsity makes our page non-looping.
                return false;
            }
        }
        return true;
    }

    public static boolean checkOptional(ArrayList<PromptContainer> list) {
        // Same rule as checkLooping, applied to the optional flag.
        if(list == null || list.isEmpty()) return true;
            // an empty page is kind of degenerate, but we will consider that it
            // will act the same as a page with only optional prompts.
        Iterator i = list.iterator();
        while(i.hasNext()) {
            if(!((PromptContainer) i.next()).getPromptItem().isOptional()) {
                // 1 falsity makes our page non-optional.
                return false;
            }
        }
        return true;
    }

    public void build() {
        // Clearing first lets build run again without adding each paragraph container twice.
        m_PageContainer.removeAll();
        Iterator paragraphIterator = iterator();
        while(paragraphIterator.hasNext()) {
            PromptParagraphHierarchy currentParagraph = (PromptParagraphHierarchy) paragraphIterator.next();
            currentParagraph.build();
            m_PageContainer.addComponent(currentParagraph.getContainer());
        }
    }

    // utility methods
    public ArrayList<PromptContainer> getAllPrompts() {
        ArrayList<PromptContainer> allPrompts = new ArrayList<PromptContainer>();
        Iterator paragraphIterator = iterator();
        while(paragraphIterator.hasNext()) {
            PromptParagraphHierarchy currentParagraph = (PromptParagraphHierarchy) paragraphIterator.next();
            Iterator promptIterator = currentParagraph.iterator();
            while(promptIterator.hasNext()) {
                PromptContainer currentPrompt = (PromptContainer) promptIterator.next();
                allPrompts.add(currentPrompt);
            }
        }
        return allPrompts;
    }

    public PromptParagraphHierarchy getParagraph(int index) {
        return get(index);
    }

    public Container getContainer() {
        return m_PageContainer;
    }
}
