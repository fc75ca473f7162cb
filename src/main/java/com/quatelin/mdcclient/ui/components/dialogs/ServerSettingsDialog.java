/*
 * Shows an editable form for the device ID, server IP, server port and one encryption on/off flag,
 * each prefilled from the anchor's shared config data. Pressing OK copies the trimmed field texts
 * into that config data, fills in a default TTL and retry limit where they are zero, and sets or
 * clears the encryption bit in the device properties. It then writes the config to external
 * storage, closes the dialog and starts a password task on a new thread. Cancel only closes the
 * dialog.
 */
package com.quatelin.mdcclient.ui.components.dialogs;

import android.os.Environment;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.enumerations.PromptsListItemEnum;
import com.quatelin.mdcclient.lib.objects.SettingData;
import com.quatelin.mdcclient.lib.resources.AlertsText;
import com.quatelin.mdcclient.lib.resources.ButtonText;
import com.quatelin.mdcclient.lib.resources.LabelsText;
import com.quatelin.mdcclient.lib.resources.StringsText;
import com.quatelin.mdcclient.lib.resources.TitlesText;
import com.quatelin.mdcclient.lib.tasks.PasswordTask;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.permanentstorage.device.ConfigStoreHelper;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.buttons.MediumButton;
import com.quatelin.mdcclient.ui.components.containers.prompts.PromptContainer;
import com.quatelin.mdcclient.ui.components.containers.prompts.answer.AbstractAnswer;
import com.quatelin.mdcclient.ui.components.labels.MediumLabel;
import com.quatelin.mdcclient.ui.components.textareas.MediumTextField;
import com.sun.lwuit.Container;
import com.sun.lwuit.Dialog;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.GridLayout;

/**
 * Server Settings Dialog
 *
 * Lets the user set the Device ID, server IP, server port and encryption.
 *
 */
public class ServerSettingsDialog extends Dialog implements ActionListener
{

	/**
	 * Default TTL, value of 15.
	 */
	private static final int DEFAULT_TTL = 15;
	/**
	 * Default Retry Limit, value of 3.
	 */
	private static final int DEFAULT_RETRY_LIMIT = 3;

	/**
	 * Label for the Device ID
	 */
	private MediumLabel m_DeviceID;
	/**
	 * Textfield for the Device ID
	 */
	private MediumTextField m_DeviceIDField;
	/**
	 * Layout for the Device ID
	 */
	private Container m_DeviceIDLayout;
	/**
	 * Label for the Server IP
	 */
	private MediumLabel m_ServerIP;
	/**
	 * Textfield for the Server IP
	 */
	private MediumTextField m_ServerIPField;
	/**
	 * Layout for the server IP
	 */
	private Container m_ServerIPLayout;
	/**
	 * Label for the Server Port
	 */
	private MediumLabel m_ServerPort;
	/**
	 * Textfield for the Server Port
	 */
	private MediumTextField m_ServerPortField;
	/**
	 * Layout for the Serverport
	 */
	private Container m_ServerPortLayout;
	/**
	 * Setting describing the encryption option
	 */
	private SettingData m_EncryptionSetting;
	/**
	 * Label for the encryption question
	 */
	private MediumLabel m_QuestionLabel;
	/**
	 * On/Off answer for the encryption
	 */
	private AbstractAnswer m_AnswerContainer;
	/**
	 * layout for the crypto part
	 */
	private Container m_EncryptionLayout;

	/**
	 * The OK button to apply settings.
	 */
	private MediumButton m_OK;

	/**
	 * The Cancel button to cancel.
	 */
	private MediumButton m_Cancel;

	/**
	 * The buttons container.
	 */
	private Container m_Buttons;

	/**
	 * Create the Server Settings Dialog.
	 */
	public ServerSettingsDialog ()
	{
		// Each of the three text rows below is prefilled from the anchor's config data, so the
		// dialog opens on the current values, with the label placed WEST and the field EAST in a
		// border layout.
		this.setTitle ( TitlesText.serverSettings () );

		/**
		 * Display the Device ID.  Device ID is user-editable.
		 */
		m_DeviceID = new MediumLabel ( "Device ID" );

		m_DeviceIDField = new MediumTextField ( null, null, 10, 9 );

		m_DeviceIDField.setText ( MainAnchorPoint.getAnchor ().getConfigData ().getDeviceID () );

		m_DeviceIDLayout = new Container ( new BorderLayout () );

		m_DeviceIDLayout.addComponent ( BorderLayout.WEST, m_DeviceID );

		m_DeviceIDLayout.addComponent ( BorderLayout.EAST, m_DeviceIDField );

		m_ServerIP = new MediumLabel ( "Server IP" );

		m_ServerIPField = new MediumTextField ( null, null, 10, 9 );

		m_ServerIPField.setText ( MainAnchorPoint.getAnchor ().getConfigData ().getServerIP () );

		m_ServerIPLayout = new Container ( new BorderLayout () );

		m_ServerIPLayout.addComponent ( BorderLayout.WEST, m_ServerIP );

		m_ServerIPLayout.addComponent ( BorderLayout.EAST, m_ServerIPField );

		m_ServerPort = new MediumLabel ( "Server Port" );

		m_ServerPortField = new MediumTextField ( null, null, 10, 9 );

		m_ServerPortField.setText ( MainAnchorPoint.getAnchor ().getConfigData ().getServerPort () );

		m_ServerPortLayout = new Container ( new BorderLayout () );

		m_ServerPortLayout.addComponent ( BorderLayout.WEST, m_ServerPort );

		m_ServerPortLayout.addComponent ( BorderLayout.EAST, m_ServerPortField );

		/**
		 *	Build the encryption setting
		 */

		m_EncryptionSetting = new SettingData
		(
			PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS,
			LabelsText.encrypt (),
			null,
			256L /* bit #8 */
		);
		m_QuestionLabel = new MediumLabel ( m_EncryptionSetting.getQuestion () );
		// The answer is built from the setting's type with the choices in the order on, off, so
		// the value "0" selects on and "1" selects off.
		m_AnswerContainer = PromptContainer.createAnswer ( m_EncryptionSetting.getType (),
																											 new String []
																											 {
																												 ButtonText.on (), ButtonText.off ()
																											 }
																											);

		// The answer shows on when the encryption bit (256) is set. For properties 0x105 the AND
		// gives 256, which is non-zero, so the value is "0". For 0x005 it gives 0, so the value is
		// "1".
		m_AnswerContainer.setValue ( ( MainAnchorPoint.getAnchor ().getConfigData ().getDeviceProperties () & m_EncryptionSetting.getBit () ) != 0 ? "0" : "1" );

		m_EncryptionLayout = new Container ( new BorderLayout () );

		m_EncryptionLayout.addComponent ( BorderLayout.WEST, m_QuestionLabel );

		m_EncryptionLayout.addComponent ( BorderLayout.EAST, m_AnswerContainer );

		/**
		 * OK/Cancel buttons
		 */
		m_OK = new MediumButton ( ButtonText.ok () );

		m_OK.addActionListener ( this );

		m_Cancel = new MediumButton ( ButtonText.cancel () );

		m_Cancel.addActionListener ( this );

		m_Buttons = new Container ( new BorderLayout () );

		m_Buttons.addComponent ( BorderLayout.WEST, m_OK );

		m_Buttons.addComponent ( BorderLayout.EAST, m_Cancel );

		this.setLayout ( new GridLayout ( 4 /* row */, 1 /* col */ ) );

		this.setScrollable ( false );

		this.addComponent ( m_DeviceIDLayout );

		this.addComponent ( m_ServerIPLayout );

		this.addComponent ( m_ServerPortLayout );

		this.addComponent ( m_EncryptionLayout );

		this.addComponent ( m_Buttons );
	}

	/**
	 * The OK/Cancel actions.
	 */
	public void actionPerformed ( ActionEvent evt )
	{
		// Events from any source other than the two buttons are ignored.
		if ( evt.getSource ().equals ( m_OK ) )
		{
			okPressed ();
		}
		else if (
							evt.getSource () .equals ( m_Cancel )
					 )
		{
			cancelPressed ();
		}
	}

	/**
	 * Save the Device ID.
	 * Set the crypto bit and save that.
	 */
	private void okPressed ()
	{
		// The text is trimmed before it is stored, so spaces around a typed value are not kept.
		// backup reads the same fields and trims them again.
		MainAnchorPoint.getAnchor ().getConfigData ().setDeviceID
		(
			m_DeviceIDField.getText ().trim ()
		);
		MainAnchorPoint.getAnchor ().getConfigData ().setServerIP
		(
			m_ServerIPField.getText ().trim ()
		);
		MainAnchorPoint.getAnchor ().getConfigData ().setServerPort(
			m_ServerPortField.getText ().trim ()
		);

		// A TTL or retry limit of zero is replaced with the default of 15 or 3. A non-zero value
		// already in the config is left as it is.
		if ( MainAnchorPoint.getAnchor ().getConfigData ().getTTL () == 0 )
			MainAnchorPoint.getAnchor ().getConfigData ().setTTL ( DEFAULT_TTL );

		if (
					MainAnchorPoint.getAnchor ().getConfigData ().getRetryLimit () == 0
			 )
			MainAnchorPoint.getAnchor ().getConfigData ().setRetryLimit (
				DEFAULT_RETRY_LIMIT
			);

		/**
		 * Work out the encryption bit from the answer ("0" means on)
		 */
		long bit = m_EncryptionSetting.getBit ();

		long deviceProperties =
			MainAnchorPoint.getAnchor ().getConfigData ().getDeviceProperties ();

		long setBit = 0;

		// Only the "0" (on) answer puts the bit into setBit. The "1" answer leaves setBit at zero.
		if ( m_AnswerContainer.getValue ().equals ( "0" ) )
		{
			setBit = bit;
		}

		// The subtraction runs only when the bit is already set, so it cannot borrow from other
		// bits. Traced with bit 256: properties 0x105 with answer off give 0x105 - 0x100 = 0x005.
		// Properties 0x005 with answer on give 0x005 | 0x100 = 0x105. When the answer already
		// matches the bit, the value is unchanged.
		if ( ( deviceProperties & bit ) != 0 && setBit != bit )
		{
			deviceProperties -= bit;
		}
		else
		{
			deviceProperties |= setBit;
		}

		MainAnchorPoint.getAnchor ().getConfigData ().setDeviceProperties
		(
			deviceProperties
		);

		// backup runs after the config data is updated, because it reads the TTL, retry limit and
		// properties back from it. A failed backup is only reported; it does not stop the dialog
		// closing or the task starting.
		this.backup ();

		this.dispose ();

		// The password task is started on a new thread, so it runs apart from the caller and after
		// the dialog has been disposed.
		PasswordTask task = new PasswordTask ( true );

		Thread thread = new Thread ( task );

		thread.start ();
	}

	/**
	 * Close the Dialog.
	 */
	private void cancelPressed ()
	{
		this.dispose ();
	}

	/**
	 * Write the config data out to external storage.
	 */
	private void backup ()
	{
		// Without mounted external storage nothing is written. The user sees an error, and the new
		// values stay only in the in-memory config data.
		if ( !Environment.MEDIA_MOUNTED.equals ( Environment.getExternalStorageState () ) )
		{
			UIController.getInstance ().showException
			(
				AlertsText.error (), StringsText.sdcardUnallowed ()
			);

			return;
		}

		try
		{
			boolean writeSuccess;

			/**
			 * Store out the Config data.
			 */
			ConfigStoreHelper storeMgr = new ConfigStoreHelper ();

			// The properties and debug bits are written as lowercase hex with no prefix, so 261
			// becomes "105". The TTL and retry limit are written as the config's own strings.
			writeSuccess = storeMgr.write ( m_DeviceIDField.getText ().trim (),
			                                m_ServerIPField.getText ().trim (),
			                                m_ServerPortField.getText ().trim (),
			                                MainAnchorPoint.getAnchor ().getConfigData ().getTTLString (),
			                                MainAnchorPoint.getAnchor ().getConfigData ().getRetryLimitString (),
			                                Long.toHexString ( MainAnchorPoint.getAnchor ().getConfigData ().getDeviceProperties () ),
			                                Long.toHexString ( MainAnchorPoint.getAnchor ().getConfigData ().getDebugBits () )
			                              );

			// A false return from write is reported to the user but not retried.
			if ( !writeSuccess )
			{
				UIController.getInstance ().showException
				(
					AlertsText.error (), StringsText.sdcardFailedWrite ()
				);
			}
		}
		catch ( Exception ex )
		{
			UIController.getInstance ().showException
			(
				"Error", ex.getMessage ()
			);

			// The stack trace is logged only when log flag bit 8 is enabled. The error dialog is
			// shown either way.
			if ( ( RMLogger.getInstance ().getLogFlags () & 8L ) != 0 )
			{
				RMLogger.getInstance ().log
				(
					this, "Unhandled Exception\n" + UsefulTools.getExceptionStackTrace ( ex ),
					8L
				);
			}
		}
	}
}
