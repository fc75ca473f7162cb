/*
 * Builds the binary payload that carries a signature answer: a metadata string of four
 * FSP-terminated fields, then, when the signature file exists, the file's byte count in decimal, a
 * SOX and the raw file bytes. The parent constructor runs first with an empty array, which sets
 * the header's binary and ACK flags. This constructor then replaces binaryPayload, and the
 * inherited formatMessage frames it.
 */
package com.quatelin.mdcclient.protocol.messages;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.ui.components.containers.prompts.answer.SignatureAnswer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class RMPBinarySignatureMessage extends RMPBinaryMessage {
	private SignatureAnswer signature;

	public RMPBinarySignatureMessage(HeaderInfo oHeaderInfo, SignatureAnswer signature) 
	{
		super(oHeaderInfo, new byte[0], MainAnchorPoint.getAnchor());
		this.signature=signature;
		ByteArrayOutputStream responseString = new ByteArrayOutputStream();
		try {
			responseString.write(formatMetaDataString().getBytes(MainAnchorPoint.getCharset()));
		
			File f = signature.getFile();
			// When the file is missing, the payload holds only the metadata, with no length field
			// and no SOX.
			if(f.exists())
			{
				int bytesRead = 0;
				byte[] byteBuffer = new byte[2048];
				try 
				{
					ByteArrayOutputStream signatureBytes = new ByteArrayOutputStream();
					FileInputStream input = new FileInputStream(f);
					try
					{
						bytesRead = byteBuffer.length;
						// Reading goes on while each read fills the whole 2048-byte buffer; a
						// shorter read or the -1 at end of file ends the loop.
						while(bytesRead == byteBuffer.length)
						{
							bytesRead = input.read(byteBuffer, 0, byteBuffer.length);
							// read returns -1 at end of file
							if (bytesRead > 0)
								signatureBytes.write(byteBuffer, 0, bytesRead);
						}
					}
					finally
					{
						input.close();
					}
					// The prefix counts bytes, so a 5000-byte file writes "5000" just before the
					// SOX.
					responseString.write(String.valueOf(signatureBytes.size()).getBytes(MainAnchorPoint.getCharset()));
					responseString.write(MessageFormatter.SOX_StartOfInfo); //SOX
					responseString.write(signatureBytes.toByteArray());
					signatureBytes.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}		
			}
			
		
		} catch (Exception e) 
		{

		}
		// Whatever reached responseString before an exception is still used as the payload.
		this.binaryPayload=responseString.toByteArray();

	}
	public String formatMetaDataString()
	{
		StringBuffer responseString = new StringBuffer();
		responseString.append(signature.getPertainsTo());
		responseString.append(MessageFormatter.FSP_InfoSecFieldSep);
		responseString.append(signature.getPromptNumber());
		responseString.append(MessageFormatter.FSP_InfoSecFieldSep);
		ManifestUnitOfWorkDO muw = signature.getMuw();
		String muwkind = "";
		String muwkey = "";
		// With no unit of work the kind and key stay empty, so the string ends with three FSPs in
		// a row.
		if(muw != null)
		{
			muwkind = String.valueOf(muw.getMUWKindInt());
			muwkey = String.valueOf(muw.getId());
		}
		responseString.append(muwkind);
		responseString.append(MessageFormatter.FSP_InfoSecFieldSep);
		responseString.append(muwkey);
		responseString.append(MessageFormatter.FSP_InfoSecFieldSep);
		return responseString.toString();
	}
	
	
	
	/**
	 * The signature field stays null here, so the given payload is used as it is.
	 */
	public RMPBinarySignatureMessage(HeaderInfo oHeaderInfo, byte[] payload) 
	{
		super(oHeaderInfo, payload, MainAnchorPoint.getAnchor());
	}

}
