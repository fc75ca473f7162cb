/*
 * Holds the prompt containers of one paragraph and lays their cells out in a table. The
 * constructor wraps each paragraph item in a PromptContainer. build builds each container, lets a
 * PromptGrid over this list balance the grid and conform row heights, then sizes a TableLayout
 * from the paragraph's size and the grid's column count. fillGridWithSpanOld walks the grid's rows
 * and adds each upper and lower cell in order. It gives spannable answers and the cells paired
 * with them extra columns, and pads short bands with empty containers.
 */
package com.quatelin.mdcclient.ui.components.containers.prompts;

import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.interfaces.Buildable;
import com.quatelin.mdcclient.lib.objects.prompts.PromptGrid;
import com.quatelin.mdcclient.lib.objects.prompts.PromptItem;
import com.quatelin.mdcclient.lib.objects.prompts.PromptParagraph;
import com.quatelin.mdcclient.lib.objects.prompts.PromptRow;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.ui.components.containers.prompts.answer.SpannableAnswer;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.table.TableLayout;

import java.util.ArrayList;
import java.util.Iterator;

public class PromptParagraphHierarchy extends ArrayList<PromptContainer> implements Buildable {
    /**
     * Width handed to PromptGrid for this paragraph.
     */
    private int m_MaxWidth = 0;
    
    private PromptParagraph m_Paragraph;
    private TableLayout m_ParagraphLayout;
    private Container m_ParagraphContainer;

    public PromptParagraphHierarchy(PromptParagraph paragraph, int maxWidth) {
        m_Paragraph = paragraph;
        m_MaxWidth = maxWidth;
        Iterator promptIterator = m_Paragraph.iterator();
        while(promptIterator.hasNext()) {
            PromptItem currentItem = (PromptItem) promptIterator.next();
            add(new PromptContainer(currentItem));
        }
        
        m_ParagraphContainer = new Container();
    }

    public void build()
    {
    	// Clearing first lets build run again without adding the components twice.
    	m_ParagraphContainer.removeAll();
        PromptGrid grid = new PromptGrid(this, m_MaxWidth);
        Iterator containerIterator = iterator();
        while(containerIterator.hasNext()) {
            PromptContainer currentContainer = (PromptContainer) containerIterator.next();
            // Each prompt's cells are set here, before the grid is balanced and before its rows
            // are read during filling.
            currentContainer.build();
        }
        if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0)
            RMLogger.getInstance().log(this, "Balancing grid...",RMLogger.DEBUG_CAT_UI);
        // A failure while balancing is only logged, and only when the UI debug flag is set; build
        // still goes on to conform heights and fill the table.
        try {
            grid.balanceGrid();
        } catch (Exception e1) {
            if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0)
                RMLogger.getInstance().log(this, "Exception caught while balancing grid!\n"+ UsefulTools.getExceptionStackTrace(e1),RMLogger.DEBUG_CAT_UI);
        }
        if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0)
            RMLogger.getInstance().log(this, "Balanced grid.",RMLogger.DEBUG_CAT_UI);

        // Height conforming gets the same catch-and-continue handling as balancing.
        try {
            grid.conformAllRowHeights();
        } catch(Exception e) {
        	if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0)
                RMLogger.getInstance().log(this, "Exception caught while conforming prompt row heights!\n"+ UsefulTools.getExceptionStackTrace(e),RMLogger.DEBUG_CAT_UI);
        }

        int ColumnCount = grid.getColumnCountOld();
        if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0)
            RMLogger.getInstance().log(this, "Prompt column count: "+ColumnCount,RMLogger.DEBUG_CAT_UI);

        if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0)
            RMLogger.getInstance().log(this, "Prompt row count: "+m_Paragraph.size(),RMLogger.DEBUG_CAT_UI);

        // The layout is created before filling because the span constraints added in
        // fillGridWithSpanOld are built from it.
        m_ParagraphLayout = new TableLayout(m_Paragraph.size(), ColumnCount);
        m_ParagraphContainer.setLayout(m_ParagraphLayout);

        fillGridWithSpanOld(grid, ColumnCount);
    }

    /**
     * Adds components in the order the table fills its cells. The padding loops bring each band up
     * to columnCount columns, so the next band starts on a new table row.
     */
    private void fillGridWithSpanOld(PromptGrid grid, int columnCount) {
        if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0)
            RMLogger.getInstance().log(this, "Filling grid...",RMLogger.DEBUG_CAT_UI);
        Iterator gridIterator = grid.iterator();
        int currentRowColumnCount = 0;
        while(gridIterator.hasNext()) {
            PromptRow currentRow = (PromptRow) gridIterator.next();
            currentRowColumnCount = 0;
            // First pass records each component's horizontal span by position, for the lower and
            // upper rows, with 0 for components that are not spannable.
            int[] lowerRowRowSpans = new int[currentRow.getLowerRow().size()];
            int[] upperRowRowSpans = new int[currentRow.getLowerRow().size()];
            for (Iterator<Component> iterator = currentRow.getLowerRow().iterator(); iterator.hasNext();) {
                Component comp = iterator.next();
                if(comp instanceof SpannableAnswer) {
                    SpannableAnswer htmlAnswer = (SpannableAnswer) comp;
                    lowerRowRowSpans[currentRowColumnCount] = htmlAnswer.getHSpan();
                } else {
                    lowerRowRowSpans[currentRowColumnCount] = 0;
                }
                currentRowColumnCount++;
            }
            currentRowColumnCount = 0;
            for (Iterator<Component> iterator = currentRow.getUpperRow().iterator(); iterator.hasNext();) {
                Component comp = iterator.next();
                if(comp instanceof SpannableAnswer) {
                    SpannableAnswer htmlAnswer = (SpannableAnswer) comp;
                    upperRowRowSpans[currentRowColumnCount] = htmlAnswer.getHSpan();
                } else {
                    upperRowRowSpans[currentRowColumnCount] = 0;
                }
                currentRowColumnCount++;
            }
            // upper cells take the span of the cell below them, if any
            currentRowColumnCount = 0;
            // When the lower cell has no span, an upper cell still spans if it is spannable itself
            // and covers more than one column.
            int columnIndex = 0;
            for (Iterator<Component> iterator = currentRow.getUpperRow().iterator(); iterator.hasNext();) {
                Component comp = iterator.next();
                if(lowerRowRowSpans[columnIndex] > 0) {
                    // calculateSpan turns the stored span into a column count, and the counter
                    // advances by that count so the padding below accounts for the spanned
                    // columns.
                    int spannedColumns = PromptGrid.calculateSpan(lowerRowRowSpans[columnIndex]);
                    m_ParagraphContainer.addComponent(UsefulTools.createSpanHorizontalConstraint(m_ParagraphLayout, spannedColumns), comp);
                    currentRowColumnCount += spannedColumns;
                } else {
                    if(comp instanceof SpannableAnswer) {
                        SpannableAnswer htmlAnswer = (SpannableAnswer) comp;
                        int spannedColumns = PromptGrid.calculateSpan(htmlAnswer.getHSpan());
                        // A span of one column or less is added without a constraint, like an
                        // ordinary component.
                        if(spannedColumns > 1) {
                            m_ParagraphContainer.addComponent(UsefulTools.createSpanHorizontalConstraint(m_ParagraphLayout, spannedColumns), comp);
                            currentRowColumnCount += spannedColumns;
                        } else {
                            m_ParagraphContainer.addComponent(comp);
                            currentRowColumnCount++;
                        }
                    } else {
                        m_ParagraphContainer.addComponent(comp);
                        currentRowColumnCount++;
                    }
                }
                columnIndex++;
            }
            // Example: with columnCount 4 and an upper band of two components where the first
            // takes 2 columns, the counter reaches 3, so one empty container is added to reach 4.
            while(currentRowColumnCount < columnCount) {
                m_ParagraphContainer.addComponent(new Container());
                currentRowColumnCount++;
            }
            // lower cells take the span of the cell above them, if any
            currentRowColumnCount = 0;
            // The lower band mirrors the upper one, reading the spans recorded for the upper row.
            columnIndex = 0;
            for (Iterator<Component> iterator = currentRow.getLowerRow().iterator(); iterator.hasNext();) {
                Component comp = iterator.next();
                if(upperRowRowSpans[columnIndex] > 0) {
                    int spannedColumns = PromptGrid.calculateSpan(upperRowRowSpans[columnIndex]);
                    m_ParagraphContainer.addComponent(UsefulTools.createSpanHorizontalConstraint(m_ParagraphLayout, spannedColumns), comp);
                    currentRowColumnCount += spannedColumns;
                } else {
                    if(comp instanceof SpannableAnswer) {
                        SpannableAnswer htmlAnswer = (SpannableAnswer) comp;
                        int spannedColumns = PromptGrid.calculateSpan(htmlAnswer.getHSpan());
                        if(spannedColumns > 1) {
                            m_ParagraphContainer.addComponent(UsefulTools.createSpanHorizontalConstraint(m_ParagraphLayout, spannedColumns), comp);
                            currentRowColumnCount += spannedColumns;
                        } else {
                            m_ParagraphContainer.addComponent(comp);
                            currentRowColumnCount++;
                        }
                    } else {
                        m_ParagraphContainer.addComponent(comp);
                        currentRowColumnCount++;
                    }
                }
                columnIndex++;
            }
            // Pads the lower band to columnCount the same way, closing this table row before the
            // next grid row starts.
            while(currentRowColumnCount < columnCount) {
                m_ParagraphContainer.addComponent(new Container());
                currentRowColumnCount++;
            }
        }
        if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0)
            RMLogger.getInstance().log(this, "Grid complete.",RMLogger.DEBUG_CAT_UI);
    }

    // utility methods
    public ArrayList<PromptContainer> getAllPrompts() {
        // Returns a new list holding the same containers in paragraph order.
        ArrayList<PromptContainer> allPrompts = new ArrayList<PromptContainer>();
        Iterator promptIterator = iterator();
        while(promptIterator.hasNext()) {
            PromptContainer currentPrompt = (PromptContainer) promptIterator.next();
            allPrompts.add(currentPrompt);
        }
        return allPrompts;
    }

    public PromptContainer getPromptContainer(int index) {
        return get(index);
    }
    
    public Container getContainer() {
        return m_ParagraphContainer;
    }
}
