/*
 * Abstract base for settings screens that turns an array of setting definitions from the subclass
 * into editable rows and loads their stored values. The constructor asks the subclass for its
 * SettingData, builds one SettingContainer per entry, then calls load. Each row stacks a question,
 * an optional hex bit label and description, and an answer widget whose value is kept as the
 * string "0", "1" or "2". The central container rebuilds every row on build, and the left
 * container labels the buttons. Both read m_isDescriptionEnabled, so flipping it and rebuilding
 * switches between compact and detailed rows.
 */
package com.quatelin.mdcclient.ui.components.containers.panes;

import com.quatelin.mdcclient.lib.interfaces.Buildable;
import com.quatelin.mdcclient.lib.objects.SettingData;
import com.quatelin.mdcclient.lib.resources.ButtonText;
import com.quatelin.mdcclient.ui.components.containers.CentralContainer;
import com.quatelin.mdcclient.ui.components.containers.DisplayContainer;
import com.quatelin.mdcclient.ui.components.containers.LeftContainer;
import com.quatelin.mdcclient.ui.components.containers.prompts.PromptContainer;
import com.quatelin.mdcclient.ui.components.containers.prompts.answer.AbstractAnswer;
import com.quatelin.mdcclient.ui.components.labels.MediumLabel;
import com.sun.lwuit.Container;
import com.sun.lwuit.Font;
import com.sun.lwuit.TextArea;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.plaf.Border;

public abstract class SettingsPane extends LeftButtonPane
{
	protected DisplayContainer m_NextScreen;
	/**
	 * Holds one row per SettingData entry, in the same order. It is filled once in the
	 * constructor.
	 */
	private SettingContainer[] m_SettingContainers;	
	protected boolean m_isGPSConflicted = false;
	/**
	 * When true, rows show the bit label and the description, and button 1 reads "hide" instead of
	 * "detail".
	 */
	protected boolean m_isDescriptionEnabled = false;

	public SettingsPane(boolean fullScreen)
	{
		super(fullScreen);
		
		// The rows must exist before load runs, so that load can write answer values through
		// getSettingContainers.
		initializeContainers(getSettingData());
		
		load();
	}

	protected SettingContainer[] getSettingContainers()
	{
		return m_SettingContainers;
	}

	// abstract methods
	protected abstract SettingData[] getSettingData();

	protected abstract void load();

	protected abstract void save();
	
	private void initializeContainers(SettingData[] settings)
	{
		// A null array is rejected outright. An empty array is accepted and yields a screen with
		// no rows.
		if (settings == null)
			throw new IllegalArgumentException("Settings screens must have their settings prompts defined.");
		
		m_SettingContainers = new SettingContainer[settings.length];
		for(int i = 0; i < settings.length; i += 1)
			m_SettingContainers[i] = new SettingContainer(settings[i]);
	}

	protected class SettingContainer extends Container implements Buildable
	{				
		final BoxLayout m_Layout = new BoxLayout(BoxLayout.Y_AXIS);
		final MediumLabel m_QuestionLabel;
		final SmallTextArea m_Description;
		final MediumLabel m_BitPackLabel;
		final AbstractAnswer m_AnswerContainer;
		
		public SettingContainer(SettingData setting)
		{
			this.setLayout(m_Layout);
			
			m_QuestionLabel = new MediumLabel(setting.getQuestion());
			m_Description = new SmallTextArea(setting.getDescription());
			// The bit is shown in hex, so a bit value of 16 gives " - (0x10)".
			m_BitPackLabel = new MediumLabel(" - (0x" + Long.toHexString(setting.getBit()) + ")", Font.STYLE_PLAIN);
			
			// Only three-answer settings use their own answer list. All others get an on/off pair,
			// which keeps index "0" meaning on.
			if(setting.isThreeAnswers())
				m_AnswerContainer = PromptContainer.createAnswer(setting.getType(), setting.getAnswers());
			else
				m_AnswerContainer = PromptContainer.createAnswer(setting.getType(), new String[] {ButtonText.on(), ButtonText.off()});
			
			this.getStyle().setBorder(Border.createRoundBorder(6, 6));
			this.getStyle().setMargin(3, 3, 3, 3);
			this.getStyle().setPadding(5, 5, 5, 5);
			
			// Each row starts at "off" ("1") until load sets the stored value.
			setSettingAnswerValue(false);
		}
		
		// "0" is the first answer (on), "1" the second (off)
		public void setSettingAnswerValue(boolean value)
		{
			m_AnswerContainer.setValue(value ? "0" : "1");
		}
	
		public boolean getSettingAnswerValue()
		{
			return m_AnswerContainer.getValue().equals("0");
		}
		
		public void setSettingAnswerValueTri(String value)
		{
			m_AnswerContainer.setValue(value);
		}
	
		public int getSettingAnswerValueTri()
		{
			// "0" maps to 0 and "1" maps to 1. Any other value, such as "2", falls through to 2.
			if (m_AnswerContainer.getValue().equals("0"))
				return 0;
			else if(m_AnswerContainer.getValue().equals("1"))
				return 1;
			return 2;
		}
		
		@Override
		public void build()
		{
			removeAll();
			
			// The children are detached from any previous parent so they can be added again on
			// every rebuild.
			m_QuestionLabel.removeFromParent();
			m_Description.removeFromParent();
			m_AnswerContainer.removeFromParent();
			m_BitPackLabel.removeFromParent();
					
			if(m_isDescriptionEnabled)
			{
				addComponent(m_QuestionLabel);
				addComponent(m_BitPackLabel);
				addComponent(m_Description);
			}
			else
			{
				addComponent(m_QuestionLabel);
				// In compact mode an empty Container takes the place of the bit label and the
				// description.
				addComponent(new Container());
			}
	
			addComponent(m_AnswerContainer);
			addComponent(new Container());
		}
	}
	
	protected class SmallTextArea extends TextArea
	{
		public SmallTextArea(String text)
		{
			super(text);
			setSingleLineTextArea(false);
			setGrowByContent(true);
			// The area is disabled so it only displays text. For that reason the small font is
			// applied to every style state below.
			setEnabled(false);
			Font smallFont = Font.createSystemFontScaled(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			getStyle().setFont(smallFont, false);
			getDisabledStyle().setFont(smallFont, false);
			getUnselectedStyle().setFont(smallFont, false);
			getSelectedStyle().setFont(smallFont, false);
			
			System.out.println(smallFont.charWidth('W'));
		}
		@Override
		protected void initRowString()
		{
			// Row wrapping is measured with the disabled style, which is the style this
			// always-disabled area is drawn with.
			initRowString(getDisabledStyle());
		}
	}
	
	public class SettingsCentralContainer extends CentralContainer
	{	
		public SettingsCentralContainer()
		{
			setLayout(new BoxLayout(BoxLayout.Y_AXIS));
		}
		
		@Override
		public void build()
		{
			removeAll();
			
			for(SettingContainer container : getSettingContainers())
			{
				container.build();
				addComponent(container);
			}

			this.calcPreferredSize();
			// The preferred height is set to the full scroll height so that every rebuilt row gets
			// room.
			setPreferredH(getScrollDimension().getHeight());
		}
	}

	public class SettingsLeftContainer extends LeftContainer
	{	
		@Override
		public void build()
		{
			getButton0().setText(ButtonText.save());
			getButton0().setDefaultAttributes();

			// Button 1's label reflects the current description toggle.
			if (m_isDescriptionEnabled)
				getButton1().setText(ButtonText.hide());
			else
				getButton1().setText(ButtonText.detail());
			getButton1().setDefaultAttributes();
			
			getButton4().setText(ButtonText.cancel());
			getButton4().setDefaultAttributes();
		}
	}
	
	@Override
	public abstract void actionPerformed(ActionEvent evt);
}
