/*
 * Holds one prompt's question text and its answer widgets, and places them in four cells that a
 * paragraph grid later lays out. The constructor creates the first answer through the item-based
 * createAnswer factory, which picks an answer class from the item's type. build then puts the
 * question and the current answer into the cells, with the answer beside or below the question.
 * initNewAnswer appends further answers for looped prompts and makes the newest one current.
 * getPromptListItemWithAnswerValue reads all answers back as one tab-joined value, and the page
 * hierarchy sets the optional and looping flags after construction.
 */
package com.quatelin.mdcclient.ui.components.containers.prompts;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.framework.listitem.PromptsListItem;
import com.quatelin.mdcclient.lib.enumerations.PromptsListItemEnum;
import com.quatelin.mdcclient.lib.interfaces.Buildable;
import com.quatelin.mdcclient.lib.objects.prompts.PromptItem;
import com.quatelin.mdcclient.lib.objects.prompts.PromptItemButton;
import com.quatelin.mdcclient.lib.objects.prompts.PromptItemHtml;
import com.quatelin.mdcclient.lib.objects.prompts.PromptItemPick;
import com.quatelin.mdcclient.lib.objects.prompts.PromptItemPickPay;
import com.quatelin.mdcclient.ui.components.containers.prompts.answer.AbstractAnswer;
import com.quatelin.mdcclient.ui.components.containers.prompts.answer.AlphaAnswer;
import com.quatelin.mdcclient.ui.components.containers.prompts.answer.BlankAnswer;
import com.quatelin.mdcclient.ui.components.containers.prompts.answer.ButtonAnswer;
import com.quatelin.mdcclient.ui.components.containers.prompts.answer.CounterAnswer;
import com.quatelin.mdcclient.ui.components.containers.prompts.answer.HTMLAnswer;
import com.quatelin.mdcclient.ui.components.containers.prompts.answer.ListAnswer;
import com.quatelin.mdcclient.ui.components.containers.prompts.answer.MoneyAnswer;
import com.quatelin.mdcclient.ui.components.containers.prompts.answer.NumberAnswer;
import com.quatelin.mdcclient.ui.components.containers.prompts.answer.PickPayAnswer;
import com.quatelin.mdcclient.ui.components.containers.prompts.answer.RadioAnswer;
import com.quatelin.mdcclient.ui.components.containers.prompts.answer.SignatureAnswer;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Label;
import com.sun.lwuit.plaf.Border;

import java.util.ArrayList;
import java.util.List;

/**
 * A cell that holds the question label and the answer entry cells of a single prompt.
 */
public class PromptContainer extends Container implements Buildable {

	/**
	 * Both flags start false and turn true only through the setters, and only when the prompt item
	 * itself is optional or looped.
	 */
	protected boolean m_isOptionalValid = false;
	protected boolean m_isLoopingValid = false;
	/**
	 * Index into m_AnswerContainers of the answer shown and read. It always points at the last
	 * added answer, starting at 0 for the one made in the constructor.
	 */
	protected int m_CurrentAnswerIndex = 0;

	protected final PromptItem m_Item;
	protected List<AbstractAnswer> m_AnswerContainers;
	protected PromptTextArea m_QuestionLabel;
    /**
     * Cells of a two-by-two block, named by row then column. They stay null until build runs.
     */
    protected Component m_Cell_11, m_Cell_12, m_Cell_21, m_Cell_22;

	protected final boolean m_ShowGridLines;

	public PromptContainer(PromptItem prompt) {
		this(prompt, false);
	}

	public PromptContainer(PromptItem prompt, boolean showGridLines) {
        m_Item = prompt;
        
        m_AnswerContainers = new ArrayList<AbstractAnswer>();
        // The list holds at least one answer from here on, so getAnswer at index 0 works right
        // after construction. An unknown item type throws here and aborts construction.
        m_AnswerContainers.add(createAnswer(m_Item)); // set up the first answer

        m_QuestionLabel = new PromptTextArea(m_Item.getLabelString());

        m_ShowGridLines = showGridLines;
	}

    /**
     * This method creates the correct GUI components to build the cell.
     * This method builds the basic view.  This executes the question
     * prompt text orientation.  Other conditions are taken care of elsewhere.
     */
    public void build() {

        // Question alignment follows the item's right-justify flag; anything else left-aligns.
        if(getPromptItem().isQuestionRightJustified())
        	getQuestionLabel().getStyle().setAlignment(Label.RIGHT);
        else
        	getQuestionLabel().getStyle().setAlignment(Label.LEFT);

        // An empty question gets zero preferred height so its cell takes no vertical space.
        if(m_QuestionLabel.getText().equals(""))
        {
        	m_QuestionLabel.setPreferredH(0);
        }
		//check for debug option for formatting
		if(m_ShowGridLines)
        {
			// In grid-lines mode, unused cells get visible "." labels instead of empty containers.
			// Each cell also gets a one-pixel line border and its own colour (blue, red, magenta,
			// green), so the cell bounds show on screen.
			m_Cell_11 = m_QuestionLabel;
			// With the answer below the question, the answer goes to the bottom-left cell under
			// the label; otherwise it sits in the top-middle cell beside it.
			if(getPromptItem().isAnswerBelowQuestion()) {
				m_Cell_12 = new Label(".");
				m_Cell_21 = m_AnswerContainers.get(m_CurrentAnswerIndex);
			}
			else {
				m_Cell_12 = m_AnswerContainers.get(m_CurrentAnswerIndex);
				m_Cell_21 = new Label(".");
			}
			m_Cell_22 = new Label(".");
			
			m_Cell_11.getStyle().setBorder(Border.createLineBorder(1));
            m_Cell_11.getStyle().setFgColor(0x0000ff);
            m_Cell_12.getStyle().setBorder(Border.createLineBorder(1));
            m_Cell_12.getStyle().setFgColor(0xff0000);
            m_Cell_21.getStyle().setBorder(Border.createLineBorder(1));
            m_Cell_21.getStyle().setFgColor(0xff00ff);
            m_Cell_22.getStyle().setBorder(Border.createLineBorder(1));
            m_Cell_22.getStyle().setFgColor(0x00ff00);
        }
        else
        {
			//show question prompt with out formatting tables
            m_Cell_11 = m_QuestionLabel;
			// Same placement as the grid-lines branch, with plain empty containers filling the
			// unused cells.
			if(getPromptItem().isAnswerBelowQuestion()) {
				m_Cell_12 = new Container();
				m_Cell_21 = m_AnswerContainers.get(m_CurrentAnswerIndex);
			}
			else {
				m_Cell_12 = m_AnswerContainers.get(m_CurrentAnswerIndex);
				m_Cell_21 = new Container();
			}
			m_Cell_22 = new Container();
        }
    }

    public void setLoopingValid(boolean valid) {
        // True only when the caller passes true and the item is looped; the non-short-circuit &
        // evaluates both sides.
        m_isLoopingValid = getPromptItem().isLooped() & valid;
    }

    public void setOptionalValid(boolean valid) {
        m_isOptionalValid = getPromptItem().isOptional() & valid;
    }

    public boolean isOptionalValid() {
        // Re-checks the item's optional flag, so the result is true only if setOptionalValid(true)
        // was called for an optional item.
        return m_isOptionalValid & getPromptItem().isOptional();
    }

    public Component getTopLeft() {
        return m_Cell_11;
    }
    
    public Component getTopMid() {
		return m_Cell_12;
	}
    
    public Component getBottomLeft() {
		return m_Cell_21;
	}
    
    public Component getBottomMid() {
		return m_Cell_22;
	}
	
	/**
	 * Builds a bare answer for types that need no choice list; choice-based and item-specific
	 * types throw IllegalArgumentException here. Unlike the item-based factory, the counter gets
	 * no prompt ID.
	 */
	public static AbstractAnswer createAnswer(int type) {
		
		switch(type) {
			case PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_MONEY:
				return new MoneyAnswer("");
			case PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_NUMBER:
				return new NumberAnswer("");
			case PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_ALPHANUM:
				return new AlphaAnswer("", "");
			case PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_COUNTER:
				return new CounterAnswer("", 0,false);
			default:
				
				throw new IllegalArgumentException("Incorrect prompt type: " + type);
		}
	}
	
	/**
	 * Factory for the choice-based types, passing the given choices straight to the answer; any
	 * other type throws IllegalArgumentException.
	 */
	public static AbstractAnswer createAnswer(int type, String[] choices) {
		
		switch(type) {
			case PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKLIST:
				return new ListAnswer(choices);
			case PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS:
				return new RadioAnswer(choices);
			case PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_SIG_PNG:
				return new SignatureAnswer(choices);
			default:
				throw new IllegalArgumentException("Incorrect prompt type: " + type);
		}
	}
	
	/**
	 * Picks the answer class from the item's type and pulls type-specific data from the item. For
	 * pick, button, HTML and NFC types the item must be the matching subclass, or the cast throws
	 * ClassCastException; an unknown type throws IllegalArgumentException.
	 */
	public static AbstractAnswer createAnswer(final PromptItem item) {

		switch(item.getType()) {
		
		case PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_BLANK: {

			return new BlankAnswer(item.getType());
		}
		case PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_MONEY:
			return new MoneyAnswer("");
		case PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_NUMBER:
			return new NumberAnswer("");
		case PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_ALPHANUM:
			return new AlphaAnswer("", "");
		case PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_COUNTER:
			// The counter is tied to this prompt by the boxed item ID.
			return new CounterAnswer("", 0, false, Integer.valueOf(item.getID()));
		case PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKLIST: {

			PromptItemPick pickItem = (PromptItemPick) item;
			return new ListAnswer(pickItem.getChoices());
		}
		case PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS: {

			PromptItemPick pickItem = (PromptItemPick) item;
			return new RadioAnswer(pickItem.getChoices());
		}
		case PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_SIG_PNG: {

			PromptItemPick pickItem = (PromptItemPick) item;
			return new SignatureAnswer(pickItem.getChoices());
		}
		case PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_BUTTON: {

			PromptItemButton buttonItem = (PromptItemButton) item;
			return new ButtonAnswer(buttonItem.getButtonLabelString(), buttonItem.getActionTypes());
		}
		case PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_HTML:
		{			
			PromptItemHtml htmlItem = (PromptItemHtml) item;
			return new HTMLAnswer(htmlItem.getHTML(), htmlItem.getWidth(), htmlItem.getHeight());
		}
        case PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_NFC: {
            PromptItemPickPay payItem = (PromptItemPickPay) item;
            return new PickPayAnswer(payItem.getDefault(), payItem.getChoices(), payItem.getOptions());
        }
		default: {

			throw new IllegalArgumentException("Incorrect prompt type: " + item.getType());
		}
		}
	}
	
	public AbstractAnswer getAnswer() {
		return m_AnswerContainers.get(m_CurrentAnswerIndex);
	}
	
	public List<AbstractAnswer> getAnswers() {
		return m_AnswerContainers;
	}
	
	/**
	 * Adds a fresh answer for another loop round and makes it current.
	 */
	public void initNewAnswer() {

		AbstractAnswer newAnswer = createAnswer(this.getPromptItem());
		
		m_AnswerContainers.add(newAnswer);
		
		// This feature allows an item to preserve the last answer given.
		if(getPromptItem().isKeepValue())
			newAnswer.setValue(getAnswer().getValue());

		// The index moves only after the keep-value copy, so that copy reads the previous answer
		// through getAnswer. Swapping the order would copy the new, empty answer onto itself.
		m_CurrentAnswerIndex ++;

	}

	public PromptTextArea getQuestionLabel() {
        return m_QuestionLabel;
    }

	public PromptsListItem getPromptListItemWithAnswerValue() {

        // Looks up the configured prompt by the item's ID through the app anchor, then builds a
        // new list item with its key and flags and the current answer's value.
        PromptsListItem configPrompt = MainAnchorPoint.getAnchor().getConfigData().getConfigPrompt(m_Item.getID());

        PromptsListItem retPrompt = new PromptsListItem(MainAnchorPoint.getAnchor(),configPrompt.getKey(),getAnswer().getValue(),configPrompt.getFlags());
		
		String promptEnteredValue = "";

		// A single answer is used as is. Several answers are joined in entry order with tabs
		// between them and no trailing tab, so values "3", "5", "7" give "3\t5\t7".
		if(m_AnswerContainers.size() == 1) {
			promptEnteredValue = getAnswer().getValue();
		} else {
			for(int i = 0; i < m_AnswerContainers.size(); i++) {
				AbstractAnswer answer = m_AnswerContainers.get(i);
				promptEnteredValue = promptEnteredValue + answer.getValue();
				
				if( (i+1) < m_AnswerContainers.size()) {
					promptEnteredValue += "\t";
				}

			}			
		}
		
		retPrompt.setPromptEnteredValue(promptEnteredValue);
		
		return retPrompt;

	}

	public PromptItem getPromptItem() {
		return m_Item;
	}
}
