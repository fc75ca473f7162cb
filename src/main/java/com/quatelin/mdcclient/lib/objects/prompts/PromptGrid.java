package com.quatelin.mdcclient.lib.objects.prompts;

import com.quatelin.mdcclient.ui.components.containers.prompts.PromptContainer;
import com.quatelin.mdcclient.ui.components.containers.prompts.answer.SpannableAnswer;
import com.sun.lwuit.Component;

import java.util.LinkedList;
import java.util.List;

/**
 * Rows of prompt containers, rearranged so each row fits within the maximum width.
 */
public class PromptGrid extends LinkedList<PromptRow>
{
    private int m_MaxWidth;

    /**
     * The first container always opens row 0. Each later one joins the current row only if its
     * item is across-OK; otherwise it opens a new row. For example, A, B(across), C, D(across)
     * gives [A,B] and [C,D]. An empty list throws IndexOutOfBoundsException.
     */
    public PromptGrid( List<PromptContainer> containers, int maxWidth )
    {
        m_MaxWidth = maxWidth;

        add( new PromptRow() );
        get( 0 ).add( containers.get( 0 ) );

        for( int i = 1; i < containers.size(); ++i )
        {
            PromptContainer container = containers.get( i );

            if( container.getPromptItem().isAcrossOK() )
                get( size() - 1 ).add( container );
            else
            {
                add( new PromptRow() );
                get( size() - 1 ).add( container );
            }
        }
    }

    public void balanceGrid()
    {
        int[] columnWidths = getColumnWidths();

        int offendingPromptIndex = -1;
        int width = 0;
        for( int i = 0; i < columnWidths.length; ++i )
        {
            width += columnWidths[ i ];

            if( width > m_MaxWidth )
            {
                // Assumes two columns per prompt. An overflow at column 4 or 5 blames prompt 2.
                offendingPromptIndex = i / 2;
                break;
            }
        }

        if( offendingPromptIndex == -1 ) // It's OK, don't have to balance anything.
            return;

        PromptContainer containerToMove = null;

        int rowIndex = 0;
        for( PromptRow row : this )
        {
            // The grid is changed while it is being iterated, so the code must return right after.
            // Advancing the iterator again would throw ConcurrentModificationException.
            if( containerToMove != null ) // Insert containerToMove at the beginning of this row.
            {
                if( row.getFirst().getPromptItem().isAcrossOK() ) // Insert container at beginning of this row.
                    row.addFirst( containerToMove );
                else
                {
                    PromptRow newRow = new PromptRow();
                    // rowIndex here is the current row's index, so the new row lands directly
                    // after the row the container came from.
                    add( rowIndex, newRow );
                    newRow.addFirst( containerToMove );
                }

                balanceGrid(); // Recursively call balanceGrid until everything is balanced.
                return; // Break out of this recursion.
            }

            ++rowIndex;

            // Only one container moves per pass: the last one of the first row long enough to hold
            // the offending index. Rows with one container never give one up. This is what ends
            // the recursion when a single prompt is too wide on its own.
            if( row.size() > offendingPromptIndex && row.size() > 1 ) // If the offending prompt(s) is/are contained in this row
            {
                containerToMove = row.get( row.size() - 1 );
                row.remove( row.size() - 1 );
            }
        }

        // The container came from the last row, so it gets a new row at the end.
        if( containerToMove != null && rowIndex == size() ) // We went through the entire grid, and reached the end.
        {                                                   // That means that an entire new row needs to be added.
            add( new PromptRow() );
            get( size() - 1 ).add( containerToMove );

            balanceGrid(); // Everything needs to be re-evaluated after changes.
            return;
        }
    }

    /**
     * Adds each row's span excess to the total width. It returns at the first row where nothing
     * has yet been flagged, so later rows are not checked. Further passes go through balanceGrid,
     * which ignores spans.
     */
    public void balanceGridWithSpan()
    {
        int[] columnWidths = getColumnWidths();

        int offendingPromptIndex = -1;
        int width = 0;
        for( int i = 0; i < columnWidths.length; ++i )
        {
            width += columnWidths[ i ];

            if( width > m_MaxWidth )
            {
                offendingPromptIndex = i / 2;
                break;
            }
        }

        PromptContainer containerToMove = null;

        int rowIndex = 0;
        for( PromptRow row : this )
        {
            int spanExcess = calculateSpanExcessWidth(row, columnWidths);
            int actualWidth = width + spanExcess;

            if( actualWidth > m_MaxWidth )
            {
                // Once set, this index is not reset, so it carries over to later rows.
                offendingPromptIndex = row.size() - 1;
            }

            if( offendingPromptIndex == -1 ) // It's OK, don't have to balance anything.
                return;

            if( containerToMove != null ) // Insert containerToMove at the beginning of this row.
            {
                if( row.getFirst().getPromptItem().isAcrossOK() ) // Insert container at beginning of this row.
                    row.addFirst( containerToMove );
                else
                {
                    PromptRow newRow = new PromptRow();
                    add( rowIndex, newRow );
                    newRow.addFirst( containerToMove );
                }

                balanceGrid(); // Recursively call balanceGrid until everything is balanced.
                return; // Break out of this recursion.
            }

            if( row.size() > offendingPromptIndex && row.size() > 1 ) // If the offending prompt(s) is/are contained in this row
            {
                containerToMove = row.get( row.size() - 1 );
                row.remove( row.size() - 1 );
            }

            ++rowIndex;
        }

        if( containerToMove != null ) // We went through the entire grid, and reached the end.
        {                                                   // That means that an entire new row needs to be added.
            if( rowIndex == size() )
            {
                add( new PromptRow() );
                get( size() - 1 ).add( containerToMove );

                balanceGrid(); // Everything needs to be re-evaluated after changes.
                return;
            }
        }
    }

    public void conformAllRowHeights()
    {
        for( PromptRow row : this )
            row.conformHeight();
    }

    /**
     * Widest upper row. Spans are not considered.
     */
    public int getColumnCountOld()
    {
        int numColumns = 0;
        for( PromptRow row : this )
        {
            if( row.getUpperRow().size() > numColumns )
                numColumns = Math.max(numColumns, row.getUpperRow().size() );
        }

        return numColumns;
    }

    /**
     * Spans of components at the same position in the upper and lower halves of a row widen the
     * other half. The upper row must not have more components than the lower one, because both
     * arrays are sized by the lower row.
     */
    public int getColumnCount()
    {
        int numColumns = 0;
        for( PromptRow row : this )
        {
            int currentRowColumnCount = 0;
            int[] lowerSpans = new int[ row.getLowerRow().size() ];
            int[] upperSpans = new int[ row.getLowerRow().size() ];

            // Get all the spans that are used in the lower row.
            // This info needed for calculating the columns used in the upper row.
            for( Component comp : row.getLowerRow() )
            {
                if( comp instanceof SpannableAnswer )
                {
                    SpannableAnswer htmlAnswer = (SpannableAnswer) comp;
                    lowerSpans[ currentRowColumnCount ] = htmlAnswer.getHSpan();
                }
                else
                {
                    lowerSpans[ currentRowColumnCount ] = 0;
                }

                ++currentRowColumnCount;
            }

            currentRowColumnCount = 0;

            // Get all the spans that are used in the upper row.
            // This info needed for calculating the columns used in the lower row.
            for( Component comp : row.getUpperRow() )
            {
                if( comp instanceof SpannableAnswer )
                {
                    SpannableAnswer htmlAnswer = (SpannableAnswer) comp;
                    upperSpans[ currentRowColumnCount ] = htmlAnswer.getHSpan();
                }
                else
                {
                    upperSpans[ currentRowColumnCount ] = 0;
                }

                ++currentRowColumnCount;
            }

            int columnIndex = 0;
            int numColumnsUpper = 0;
            for( Component comp : row.getUpperRow() )
            {
                if( lowerSpans[ columnIndex ] > 0 )
                {
                    int span = calculateSpan(lowerSpans[ columnIndex ]);
                    numColumnsUpper += span;
                }
                else if( comp instanceof SpannableAnswer )
                {
                    SpannableAnswer prompt = (SpannableAnswer) comp;

                    int span = calculateSpan( prompt.getHSpan() );
                    if( span > 1 )
                        numColumnsUpper += span;
                    else
                        ++numColumnsUpper;
                }
                else
                    ++ numColumnsUpper;

                ++columnIndex;
            }

            columnIndex = 0;
            int numColumnsLower = 0;
            for( Component comp : row.getLowerRow() )
            {
                if( upperSpans[ columnIndex ] > 0 )
                {
                    int span = calculateSpan(upperSpans[ columnIndex ]);
                    numColumnsLower += span;
                }
                else if( comp instanceof SpannableAnswer )
                {
                    SpannableAnswer prompt = (SpannableAnswer) comp;

                    int span = calculateSpan( prompt.getHSpan() );
                    if( span > 1 )
                        numColumnsLower += span;
                    else
                        ++numColumnsLower;
                }
                else
                    ++ numColumnsLower;

                ++columnIndex;
            }

            numColumns = Math.max( Math.max(numColumns, numColumnsLower), numColumnsUpper );
        }

        return numColumns;
    }

    /**
     * A span of n prompts covers 2n-1 columns: 1 gives 1, 2 gives 3, 3 gives 5. A span of 0 gives
     * -1.
     */
    public static int calculateSpan( int span )
    {
        return span*2 - 1;
    }

    /**
     * Sums the column widths covered by answers that span at least two prompts. For example,
     * container 1 with hSpan 2 covers columns 2 to 4. Columns past the end of the array are
     * skipped.
     */
    private static int calculateSpanExcessWidth(PromptRow row, int[] columnWidths)
    {
        int spanWidth = 0;
        for( int i = 0; i < row.size(); ++i )
        {
            PromptContainer container = row.get( i );

            if( container.getAnswer() instanceof SpannableAnswer )
            {
                SpannableAnswer spannableAnswer = (SpannableAnswer)container.getAnswer();
                int span = spannableAnswer.getHSpan();
                span = calculateSpan( span );

                int start, end;

                if( container.getPromptItem().isAnswerBelowQuestion() )
                    start = i * 2; // TODO: What do I put here???
                else
                    start = i * 2; // TODO: What do I put here????

                end = start + span;

                if((end - start - 1) > 1)
                {
                    for( int j = start; j < end && j < columnWidths.length; ++j )
                        spanWidth += columnWidths[j];
                }
            }
        }

        return spanWidth;
    }

    /**
     * Each column is as wide as the widest non-spanning component at that position in any upper or
     * lower row. A column holding only spanning answers stays 0. Lower components beyond the
     * widest upper row are ignored.
     */
    private int[] getColumnWidths()
    {
        int numColumns = getColumnCountOld();

        int[] columnWidths = new int[ numColumns ];

        for( PromptRow row : this )
        {
            for( int i = 0; i < numColumns; ++i )
            {
                if( i < row.getUpperRow().size() )
                {
                    Component container = row.getUpperRow().get( i );

                    // Spanning answers don't set a column's width.
                    if( !( container instanceof SpannableAnswer ) && container.getPreferredW() > columnWidths[ i ] )
                        columnWidths[ i ] = container.getPreferredW();
                }

                if( i < row.getLowerRow().size() )
                {
                    Component container = row.getLowerRow().get( i );

                    if( !( container instanceof SpannableAnswer ) && container.getPreferredW() > columnWidths[ i ] )
                        columnWidths[ i ] = container.getPreferredW();
                }
            }
        }

        return columnWidths;
    }
}
