package com.quatelin.mdcclient.ui.components.containers.prompts.answer;

import android.content.Intent;

import com.quatelin.mdcclient.anchor.RMMobile;
import com.quatelin.mdcclient.anchor.RMMobileActivity;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.enumerations.PromptsListItemEnum;
import com.quatelin.mdcclient.lib.interfaces.AndroidResultReceiver;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.ui.components.buttons.MediumButton;
import com.quatelin.mdcclient.ui.components.containers.prompts.answer.androidsignature.Draw;
import com.quatelin.mdcclient.ui.components.labels.MediumLabel;
import com.sun.lwuit.Button;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.layouts.BorderLayout;

import java.io.File;

/**
 * Signature capture answer.
 */
public class SignatureAnswer extends AbstractAnswer implements ActionListener, AndroidResultReceiver {

	/** Number used for requests. */
	private static int id = 1;

	/** Prompt group and question numbers. */
	private int pertainsTo, promptNumber;

	/** Unit of work. */
	private ManifestUnitOfWorkDO muw;

	/** Method used to get a request code. */
	private static synchronized int getID() {
		// Shared by every instance, hence static and synchronized. Codes stay in 1..MAX_VALUE-1
		// and wrap back to 1 rather than overflowing to a negative value.
		if (id < Integer.MAX_VALUE) {
			return id++;
		} else {
			id = 1;
			return id;
		}
	}

	/** The request code for this question. */
	private int myRequestCode;

	/** Answer button. */
	Button sigButton;

	/** Checkmark. */
	MediumLabel checkMark = new MediumLabel("\u2713");

	/** Result Intent. */
	Intent resultIntent = null;

	/** Default text for empty answer. */
	String nothingCollected = "Not yet signed";
	/**
	 * Text getValue returns once Draw reports a signature; nothingCollected is returned otherwise.
	 */
	String sigCollected = "Signature captured";

	/* The height, in pixels, of the signature. */
	private Integer signatureHeight = -2;
	
	/* The value of the key that we received. */
	private String incomingSignatureHeightRequest = "";

	/** Package name so that there are no collisions. */
	private final static String packaageNamePortion = "com.quatelin.mdcclient.ui.components.containers.prompts.answer.androidsignature.draw";
	/**
	 * These three keys must match the literal extra names Draw writes into its result Intent.
	 */
	private final String signatureCollectedBoolean = packaageNamePortion + ".signatureSupplied";
	private final String signatureCollected = packaageNamePortion + ".signature";
	private final String signatureCollectedFull = packaageNamePortion + ".signatureFull";
	
	/** The path to the small file containing the signature. */
	private String signatureSmallPath = "";
	
	/** The path to the large file containing the signature. */
	private String signatureFullPath = "";


	/**
	 * The first choice is the height: "*" maps to -1 (the largest size that fits) and an integer
	 * is used as given. Numeric -1 and -2 therefore act like "*" and the default. Unparseable text
	 * is logged and the -2 default is kept.
	 */
	public SignatureAnswer(String[] choices) {
		super(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_SIG_PNG);

		this.sigButton = new MediumButton("Signature");
		sigButton.setPreferredW(sigButton.getPreferredW() + 10);

		setLayout(new BorderLayout());
		addComponent(BorderLayout.CENTER, this.sigButton);

		checkMark.setVisible(false);
		addComponent(BorderLayout.EAST, checkMark);

		sigButton.addActionListener(this);
        
        // If there was something passed for height
        if(choices != null && choices.length > 0)
        {
            incomingSignatureHeightRequest = choices[0];
            if(choices[0].equals("*"))
            {
                // Set -1 as height to specify max. Set to the max of the display size.
                signatureHeight = -1;
            }
            else
            {
                try
                {
                    signatureHeight = Integer.parseInt(choices[0]);
                }
                catch(NumberFormatException nfe)
                {
                    if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0)
                    {
                        RMLogger.getInstance().log(this, "The zubfield for signature height was not '*', however it also was not parseable as a number. Received " + choices[0] + ". Will continue using defaults.", RMLogger.DEBUG_CAT_WARN);
                    } // if
                } // catch
            } // else

            // With two or more choices the last one must parse as an int, or the
            // NumberFormatException escapes the constructor. A single choice is read only as the
            // height.
            if(choices.length >= 2)
            {
                // The last choice is the property key; it is only parsed.
                Integer.parseInt(choices[choices.length - 1]);
            }
            else
            {
                if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0)
                {
                    RMLogger.getInstance().log(this, "Nothing passed for the key.", RMLogger.DEBUG_CAT_WARN);
                } // if
            } // else
        } // if
	} // SignatureAnswer

	@Override
	public void setValue(String value) {
		// Don't allow this to be set.
	}

	@Override
	public String getValue() {
        // Only a signatureSupplied flag of true counts as signed; a missing or false flag reads as
        // not signed.
        String returnResponse = nothingCollected;
        
        if(resultIntent != null &&
           resultIntent.hasExtra(signatureCollectedBoolean) &&
           resultIntent.getBooleanExtra(signatureCollectedBoolean, false) == true)
        {
            returnResponse = sigCollected;
        } // if
        
		return returnResponse;
	} // getValue
    
    /**
     * Returns the small signature file only while it still exists on disk, otherwise null.
     */
    public File getFile()
    {
        if(resultIntent != null &&
           resultIntent.hasExtra(signatureCollected))
        {
            File f = new File(resultIntent.getStringExtra(signatureCollected));
            if(f.exists() == true)
            {
                return f;
            } // if
        } // if
        
        return null;
    } // getFile
    
    /**
     * A file that does not exist counts as deleted, so this returns false only when an existing
     * file could not be removed.
     */
    public boolean cleanUpFiles()
    {
        File f = new File(signatureSmallPath);
        boolean smallFileDeleted = true;
        if(f.exists())
        {
            smallFileDeleted = f.delete();
        } // if
        
        File fullFile = new File(signatureFullPath);
        boolean fullResDeleted = true;
        if(fullFile.exists())
        {
            fullResDeleted = fullFile.delete();
        } // if
        
        return (smallFileDeleted && fullResDeleted);
    } // cleanUpFiles
    
    /**
     * Keyed on the signature path extra, not the flag. An empty submit sends no path and reads as
     * empty, while a cancel that returns the previous paths does not.
     */
    @Override
    public boolean isEmptyOrZero()
    {
        return resultIntent == null || !resultIntent.hasExtra(signatureCollected);
    }

	@Override
	public void reset() {
        // Files are deleted before the paths are cleared; clearing first would leave the files on
        // disk with nothing pointing at them.
        cleanUpFiles();
        resultIntent = null;
        checkMark.setVisible(false);
        checkMark.repaint();
        signatureSmallPath = "";
        signatureFullPath = "";
	} // reset

	@Override
	public void actionPerformed(ActionEvent evt) {
		// A fresh code on every tap. The listener is registered before the activity starts so the
		// result is routed back to this answer.
		myRequestCode = getID();
		RMMobileActivity rmm = (RMMobileActivity)RMMobile.getInstance().getAndroidActivity();
		rmm.registerResultListener(this, myRequestCode);
		
		Intent signatureIntent = new Intent(RMMobile.getInstance().getAndroidActivity(), Draw.class);
    
        // Earlier paths are passed on so Draw can hand them back on cancel or delete them when a
        // new signature is submitted.
        if(resultIntent != null &&
           resultIntent.hasExtra(signatureCollected))
        {
            signatureIntent.putExtra("com.quatelin.mdcclient.ui.components.containers.prompts.answer.SignatureAnswer.previousSignature",
                                     resultIntent.getExtras().getString(signatureCollected));
        }  // if

        if(resultIntent != null &&
           resultIntent.hasExtra(signatureCollectedFull))
        {
            signatureIntent.putExtra("com.quatelin.mdcclient.ui.components.containers.prompts.answer.SignatureAnswer.previousSignatureFull",
                                     resultIntent.getExtras().getString(signatureCollectedFull));
        }  // if
        
		if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
        {
            RMLogger.getInstance().log(this, "Height of signature set to " + this.signatureHeight + " due to the input of " + (incomingSignatureHeightRequest == "" ? "nothing as the height." : incomingSignatureHeightRequest), RMLogger.DEBUG_CAT_FLOW);
        }
        signatureIntent.putExtra("com.quatelin.mdcclient.ui.components.containers.prompts.answer.SignatureAnswer.signatureHeight", this.signatureHeight);
        
		RMMobile.getInstance().getAndroidActivity().startActivityForResult(signatureIntent, myRequestCode);
	} // actionPerformed

	/**
	 * Android listener hook for results.
	 */
	@Override
	public void receive(int requestCode, int resultCode, Intent data) {
		RMLogger.getInstance().log(this, "Received result from signature capture, it was "+resultCode, RMLogger.DEBUG_CAT_FLOW);
		// Results for other request codes are ignored and the listener stays registered. So is
		// null data, as from the back key, which keeps the previous answer unchanged.
		if(myRequestCode == requestCode && data != null)
        {
            boolean sigCollected = data.getBooleanExtra(signatureCollectedBoolean, false);
            if(sigCollected)
            {
                checkMark.setVisible(true);
                checkMark.repaint();
                
                if(data.hasExtra(signatureCollected))
                {
                    signatureSmallPath = data.getStringExtra(signatureCollected);
                } // if
                if(data.hasExtra(signatureCollectedFull))
                {
                    signatureFullPath = data.getStringExtra(signatureCollectedFull);
                } // if
                
                // getStringExtra can yield null; paths are kept non-null for cleanUpFiles.
                if(signatureSmallPath == null)
                {
                    signatureSmallPath = "";
                } // if
                
                 if(signatureFullPath == null)
                 {
                    signatureFullPath = "";
                 } // if
            } // if
            else
            {
                checkMark.setVisible(false);
                checkMark.repaint();
                
                signatureSmallPath = "";
                signatureFullPath = "";
            } // else
            
            // Stored even when nothing was signed, so getValue and isEmptyOrZero read this latest
            // result.
            this.resultIntent = data;

            RMMobileActivity rmm = (RMMobileActivity)RMMobile.getInstance().getAndroidActivity();
            rmm.deregisterResultListener(this, myRequestCode);
		}
	}

    /**
     * Save a reference to this answer.
     *
     * @param pertainsTo The prompt group number that this question falls under.
     * @param promptNumber The number of this question.
     * @param muw A reference to the parent MUW object for this question.
     */
    public void setMetadata(int pertainsTo, int promptNumber, ManifestUnitOfWorkDO muw)
    {
        this.pertainsTo = pertainsTo;
        this.promptNumber = promptNumber;
        this.muw = muw;
    } // setMetadata

    /**
     * @return The group that this question pertains to.
     */
    public int getPertainsTo()
    {
        return this.pertainsTo;
    } // getPertainsTo

    /**
     * @return The number of this question.
     */
    public int getPromptNumber()
    {
        return this.promptNumber;
    } // getPromptNumber

    /**
     * @return A reference to the parent MUW.
     */
    public ManifestUnitOfWorkDO getMuw()
    {
        return this.muw;
    } // getMuw

}
