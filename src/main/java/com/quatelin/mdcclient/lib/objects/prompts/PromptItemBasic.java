/*
 * Plain prompt whose label is the configuration entry's value text, copied once at construction
 * and returned unchanged.
 */
package com.quatelin.mdcclient.lib.objects.prompts;

import com.quatelin.mdcclient.framework.listitem.PromptsListItem;

public class PromptItemBasic extends PromptItem
{
    String m_Question;

    public PromptItemBasic( PromptsListItem item )
    {
        super( item );

        m_Question = m_PromptData;
    }

    @Override
    public String getLabelString()
    {
        return m_Question;
    }
}
