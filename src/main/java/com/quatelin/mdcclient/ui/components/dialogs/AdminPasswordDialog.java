package com.quatelin.mdcclient.ui.components.dialogs;

import android.util.Base64;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.resources.ButtonText;
import com.quatelin.mdcclient.lib.resources.TitlesText;
import com.quatelin.mdcclient.lib.utils.RSAEncryptionUtil;
import com.quatelin.mdcclient.lib.utils.SHAUtil;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.buttons.MediumButton;
import com.quatelin.mdcclient.ui.components.containers.panes.ConfigPane;
import com.quatelin.mdcclient.ui.components.labels.MediumLabel;
import com.quatelin.mdcclient.ui.components.textareas.MediumTextField;
import com.sun.lwuit.Container;
import com.sun.lwuit.Dialog;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.layouts.BorderLayout;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

public class AdminPasswordDialog extends Dialog implements ActionListener
{
	private static final int SALT_SIZE = 4;
	private static final int TIME_LIMIT = 432000000; // 5 days = 432,000,000 milliseconds
	private static final int FAIL_LIMIT = 3; // number of failed attempts before this MDC needs to go back to RMGate
	private static int failCount;
	
	private MediumLabel		m_Password;
	private MediumTextField	m_PasswordField;
	private Container		m_Layout;
	private MediumButton	m_OK;
	private MediumButton	m_Cancel;
	private Container		m_Buttons;

	public AdminPasswordDialog()
	{
		super();
		setTitle(TitlesText.admin());
		
		// Setup password controls and add to container
		m_Password = new MediumLabel("Password");
		m_PasswordField = new MediumTextField(
			null, null, 10, 9);
		m_PasswordField.setConstraint(65536);
		m_Layout = new Container(new BorderLayout());
		m_Layout.addComponent(BorderLayout.WEST, m_Password);
		m_Layout.addComponent(BorderLayout.EAST, m_PasswordField);
		
		// Setup buttons and add to container
		m_OK = new MediumButton(ButtonText.ok());
		m_OK.addActionListener(this);
		
		m_Cancel = new MediumButton(ButtonText.cancel());
		m_Cancel.addActionListener(this);
		
		m_Buttons = new Container(new BorderLayout());
		m_Buttons.addComponent(BorderLayout.WEST, m_OK);
		m_Buttons.addComponent(BorderLayout.EAST, m_Cancel);
		
		// Setup dialog and add password and buttons container
		setLayout(new BorderLayout());
		setScrollable(false);
		addComponent(BorderLayout.NORTH, m_Layout);
		addComponent(BorderLayout.SOUTH, m_Buttons);
	}
	
	public void actionPerformed(ActionEvent evt)
	{
		if (evt.getSource().equals(m_OK))
		{
			okPressed();
		}
		else if (evt.getSource().equals(m_Cancel))
		{
			cancelPressed();
		}
	}
	
	private void okPressed()
	{				
		try 
		{
			// read in encrypted password from file
			File file = new File(MainAnchorPoint.getExternalSerialPSW());
			FileInputStream fis = new FileInputStream(file);
			byte[] content = new byte[(int)file.length()];
			try {
				fis.read(content);
			} finally {
				fis.close();
			}
			
			// Retrieve saved password & decrypt string
			String fileText = new String(RSAEncryptionUtil.getInstance().decryptDataWithPadding(
					content, MainAnchorPoint.getAnchor().getConfigData().getPrivateKey()));
			byte[] messageBytes = fileText.substring(0, fileText.lastIndexOf(',')).getBytes();
			
			// decode retrieved text into encrypted hashed bytes and cast salt off to use
			byte[] hashSaltBytes = Base64.decode(messageBytes, Base64.DEFAULT);
			byte[] salt = Arrays.copyOf(hashSaltBytes, SALT_SIZE);
			byte[] fileHashedMangledBytes = Arrays.copyOfRange(hashSaltBytes, SALT_SIZE, hashSaltBytes.length);
			long timeCreated = Long.parseLong(fileText.substring(fileText.lastIndexOf(',') + 1)); 

			// hash retrieved salt and user entered password
			String passwordAndMAC = MainAnchorPoint.getAnchor().getMACAddress() +
				"," + m_PasswordField.getText();
			byte[] computedHashedMangledBytes = SHAUtil.getInstance().hash(mangle(salt, passwordAndMAC));
			
			if (System.currentTimeMillis() - timeCreated < TIME_LIMIT) // IF password file less than 5 days old
			{
				if (Arrays.toString(fileHashedMangledBytes)	// IF password matches
					.equals(Arrays.toString(computedHashedMangledBytes)))
				{
					enterConfig(); // happy path
				}
				else
				{
					failCount++;
					if (failCount == FAIL_LIMIT)
					{
						showServerDialog(file); // error dialog, back to login screen

						UIController.getInstance().showDialog("Password Error", 
												"Too many attempts, please log back in to RMGate.");
					}
					else
					{
						UIController.getInstance().showDialog("Password Error", 
												"Incorrect password, please try again.");
					}
				}
			}
			else // IF file too old
			{
				if(!MainAnchorPoint.getAnchor().isBackgroundProcess())
				{
					showServerDialog(file); // error dialog, back to login screen

					UIController.getInstance().showDialog("Password Error", 
											"Password file too old, please log back in to RMGate.");
				}
			}
		}
		catch (Exception e)
		{
			if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) 
			{
				RMLogger.getInstance().log(this, "Unable to write password to file" + "\n" + 
								UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
			}
			UIController.getInstance().showDialog("Password Error", 
									"Unable to verify password, please try again.");
		}
	}
	
	private void cancelPressed()
	{
		dispose();
	}
	
	private void resetFailCount()
	{
		failCount = 0;
	}

	private void enterConfig()
	{
		dispose(); // get rid of dialog first
		
		// Create ConfigScreen & show it
		ConfigPane configScreen = new ConfigPane();
		UIController.getInstance().show(configScreen);
		resetFailCount();
	}
	
	private void showServerDialog(File passowrdFile)
	{
		passowrdFile.delete();
		dispose(); // get rid of password dialog
		
		UIController.getInstance().showServerDialog();
		resetFailCount();
	}

	private byte[] mangle(byte[] salt, String str)
	{
		byte[] result = new byte[salt.length + str.length()];
		
		for (int i=0; i<salt.length; ++i)
		{
			result[i] = salt[i];
		}
		
		// The salt bytes come first; each following byte is the text character, substituted
		// through a fixed alphabet when it is alphanumeric, shifted by a rotating offset and
		// wrapped back into the printable range.
		int[] numberCodes = {
			0, 0, 0, 0, 0, 0, 0, 0}; // placeholder offset key
		String solution = "eMsDp5XAtNngEGy6LYaO41ioSqCZ7Frj0I9dTuPmJ8bUvkxHhBVwcQWf2KlRz3";
		String limitedASCII = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		
		for (int i=0; i<str.length(); ++i)
		{
			char c = str.charAt(i);
			int idx = limitedASCII.indexOf(c);
			if (idx >= 0)
			{
				c = solution.charAt(idx);
			}
			c += numberCodes[i % numberCodes.length];
			if (c >= 0x7E) // wrap characters at or beyond '~' back into the printable range
			{
				c = (char)(((c - 0x20) % 0x5F) + 0x20);
			}
			result[salt.length + i] = (byte)c;
		}
		return result;
	}
}
