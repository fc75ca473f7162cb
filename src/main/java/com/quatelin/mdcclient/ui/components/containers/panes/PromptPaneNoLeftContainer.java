package com.quatelin.mdcclient.ui.components.containers.panes;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.objects.prompts.PromptBook;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.ui.TabScreen;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.containers.DisplayContainer;
import com.quatelin.mdcclient.ui.components.containers.prompts.PromptContainer;
import com.quatelin.mdcclient.ui.components.containers.prompts.PromptHierarchy;
import com.quatelin.mdcclient.ui.components.containers.prompts.answer.ButtonAnswer;
import com.quatelin.mdcclient.ui.components.containers.prompts.answer.PickPayAnswer;
import com.quatelin.mdcclient.ui.screens.TabNotFoundException;
import com.sun.lwuit.Container;
import com.sun.lwuit.table.TableLayout;

/**
 * Shows one page of a PromptHierarchy at a time, with an empty left cell where other panes have
 * their button column.
 */
public class PromptPaneNoLeftContainer extends Pane implements PromptPaneInterface {

	private PromptHierarchy 				m_Hierarchy;
	private String 							m_Title = "Prompt Pane, No Left Container";
	private int								m_CurrentPageIndex = 0;
	private int 							m_PromptPaneType = 0;
	private TableLayout 					m_Layout;
	TableLayout.Constraint 					m_CenterConstraint;
	
	/**
	 * Constructor
	 * @param thePromptBook
	 * @param PromptPaneType
	 */
	public PromptPaneNoLeftContainer(PromptBook thePromptBook, int PromptPaneType)  {
		super(true);
		m_PromptPaneType = PromptPaneType;
		// The hierarchy is laid out for the full display width. setupButtonActions() must run
		// after build() because it walks the built prompts.
		m_Hierarchy = new PromptHierarchy(thePromptBook, UIController.ScreenSize.getDisplayWidth());
		m_Hierarchy.build();
		setupButtonActions();
	}
	
	/**
	 * Constructor
	 * @param thePromptBook
	 * @param PromptPaneType
	 * @param fullScreen
	 * @param Title
	 */
	public PromptPaneNoLeftContainer(PromptBook thePromptBook, int PromptPaneType, boolean fullScreen, String Title) {
		// This delegates first, so the custom title overwrites the default only after the
		// full-screen flag has been set.
		this(thePromptBook, PromptPaneType, fullScreen);
		m_Title = Title;
	}
	
	/**
	 * Constructor
	 * @param thePromptBook
	 * @param PromptPaneType
	 * @param fullScreen
	 */
	public PromptPaneNoLeftContainer(PromptBook thePromptBook, int PromptPaneType, boolean fullScreen) {
		this(thePromptBook, PromptPaneType);
		m_isFullScreen = fullScreen;
	}	

	
	
	/**
	 * The ButtonAnswer heirarchy leaves some members unset. We have to assign the
	 * parent prompt pane manually.
	 */
	public void setupButtonActions()   {
		/*
		 * How this works:  Find all the PromptContainers in the heirarchy
		 * then examine the prompt's answer.  If the prompt answer
		 * is a ButtonAnswer or a PickPayAnswer, cast it so we have access
		 * to the setPane() method and set the answer's pane reference. 
		 */
		for(PromptContainer pc : m_Hierarchy.getAllPrompts())  {
			// Answers of other types get no pane reference. Any newly built hierarchy needs this
			// pass again, as reset() does.
			if(pc.getAnswer() instanceof ButtonAnswer)  {
				((ButtonAnswer) pc.getAnswer()).setPane(this);
			}
			if (pc.getAnswer() instanceof PickPayAnswer) {
				((PickPayAnswer) pc.getAnswer()).setPane(this);
			}
		}
	}
	
	@Override
	public void displayNextPage()  {
		// The index is moved first and stepped back if it passes the last page. It stays in
		// 0..size()-1, so build() redraws the current page instead of failing.
		m_CurrentPageIndex++;
		if(m_CurrentPageIndex >= m_Hierarchy.size())  {
			if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L)  {
				RMLogger.getInstance().log(this, "No next page to display. (page requested: " 
						+ (m_CurrentPageIndex + 1) + " / prompt pages: " + m_Hierarchy.size() +
						" - index out of bounds)", RMLogger.DEBUG_CAT_FLOW);
			}
			m_CurrentPageIndex--;
		}
		//our fall-back is to reset the page 
		build();
	}
	
	@Override
	public void displayPrevPage()  {
		// The same clamp applies at the low end: on page 0 the index returns to 0 and the first
		// page is redrawn.
		m_CurrentPageIndex--;
		if(m_CurrentPageIndex < 0)
		{
			if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L)  {
				RMLogger.getInstance().log(this, "No prev page to display. (page requested: " 
						+ (m_CurrentPageIndex + 1) + " / prompt pages: " + m_Hierarchy.size() +
						" - index out of bounds)", RMLogger.DEBUG_CAT_FLOW);
			}
			m_CurrentPageIndex++;
		}
		//fallback displays page again
		build();
	}

	@Override
	public PromptHierarchy getPromptHierarchy() {
		return m_Hierarchy;
	}

	@Override
	public void build() {
		// Every page change rebuilds the whole pane, so the layout and its constraint are
		// recreated each time.
		removeAll();
		
		m_Layout = new TableLayout(2,2);
		/* 
		 * this Constraint will be used for specifying the desired
		 * position of components added to this container
		 */
		m_CenterConstraint = m_Layout.createConstraint();
		// The prompt cell spans both rows of the 2x2 table.
		m_CenterConstraint.setVerticalSpan(2);
		
		setLayout(m_Layout);

		//  Empty Left Container
		Container l = new Container();
		l.setPreferredH(UIController.ScreenSize.getLeftContainerHeight(this.isFullScreen()));
		addComponent(l);
		
		//  Display Prompt
		if(m_Hierarchy.size() > m_CurrentPageIndex)  {
			Container pc = m_Hierarchy.getPage(m_CurrentPageIndex).getContainer();
			
			addComponent(m_CenterConstraint, pc);
			// Preferred height is the page's full scroll height; Y scrolling lets content taller
			// than the cell still be reached.
			pc.setPreferredH(pc.getScrollDimension().getHeight());
			pc.setPreferredW(UIController.ScreenSize.getDisplayWidth());
			pc.setScrollableY(true);
			
			//  Empty Right Container
			l = new Container();
			addComponent(l);
		}
	}
	
	
	/**
	 * This method is called when control moves on to to the next screen.
	 */
	@Override
	public DisplayContainer onDismiss() {
		// This pane names no following screen.
		return null;
	}
	
	/**
	 * Returns the title for the screen
	 * @return String.
	 */
	@Override
	public String getTitle()  {
		return m_Title;
	}

	@Override
	public int getPromptPaneType() {
		return m_PromptPaneType;
	}
	
	@Override
	public void refresh() {
		repaint();
	}
	
	/**
	 * Rebuilds the prompts for this pane's custom tab and shows the tab again.
	 */
	@Override
	public void reset()  {
		PromptBook thePromptBook = null;
		// Only types 3, 4 and 5 map to the prompts of custom tabs 1, 2 and 3. Any other type
		// leaves the book null, so the pane is only revalidated and repainted.
		switch(m_PromptPaneType)  {
			case 3:
				thePromptBook = new PromptBook(MainAnchorPoint.getAnchor().getTab1PromptsToAsk());
				break;
			case 4:
				thePromptBook = new PromptBook(MainAnchorPoint.getAnchor().getTab2PromptsToAsk());
				break;
			case 5:
				thePromptBook = new PromptBook(MainAnchorPoint.getAnchor().getTab3PromptsToAsk());
				break;
		}
			
		// In fallback mode the current hierarchy and page index are kept as they are.
		if(thePromptBook != null && !MainAnchorPoint.getAnchor().isInFallbackMode())  {
			// Reset before build() so the rebuilt pane opens on its first page.
			m_CurrentPageIndex = 0;
			m_Hierarchy = new PromptHierarchy(thePromptBook, UIController.ScreenSize.getDisplayWidth());
			m_Hierarchy.build();
			setupButtonActions();
			build();
			
			switch(m_PromptPaneType)  {
			case 3:
				try {
					UIController.getInstance().show(this, TabScreen.getInstance().getCustomTab1Index());
				} catch (TabNotFoundException tnfe) {
					// A disabled tab is not rethrown. It is logged only when bit 8 of the log
					// flags is set, and the pane stays built but is not shown.
					if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0L)  {
						RMLogger.getInstance().log(this, tnfe.getClass().getSimpleName() 
								+ " there are tabs to show in custom tab1, but the tab is disabled."
								+ '\n' + UsefulTools.getExceptionStackTrace(tnfe), RMLogger.DEBUG_CAT_ERROR);
					}
				}
				break;
			case 4:
				try {                                          
					UIController.getInstance().show(this, TabScreen.getInstance().getCustomTab2Index());
				} catch (TabNotFoundException tnfe) {
					if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0L)  {
						RMLogger.getInstance().log(this, tnfe.getClass().getSimpleName() 
								+ " there are tabs to show in custom tab2, but the tab is disabled."
								+ '\n' + UsefulTools.getExceptionStackTrace(tnfe), RMLogger.DEBUG_CAT_ERROR);
					}
				}
				break;
			case 5:
				try {
					UIController.getInstance().show(this, TabScreen.getInstance().getCustomTab3Index());
				} catch (TabNotFoundException tnfe) {
					if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0L)  {
						RMLogger.getInstance().log(this, tnfe.getClass().getSimpleName() 
								+ " there are tabs to show in custom tab3, but the tab is disabled."
								+ '\n' + UsefulTools.getExceptionStackTrace(tnfe), RMLogger.DEBUG_CAT_ERROR);
					}
				}
				break;
			}
		}
		revalidate();
		repaint();
	}
}
