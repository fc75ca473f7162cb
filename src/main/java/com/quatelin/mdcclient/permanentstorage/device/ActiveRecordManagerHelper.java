/*
 * Persists a table of manifest units of work to one file through SDCardHelper and rebuilds the
 * table from it. write first deletes the file, then stores a history flag followed by each unit's
 * storage string, with every unit prefixed by the 0x04 delimiter that the constructor passes to
 * the superclass. getHash reads the split records back, skips the flag in slot 0, and keys each
 * rebuilt unit by its MUW key.
 */
package com.quatelin.mdcclient.permanentstorage.device;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.lib.objects.WirelessClientException;
import com.quatelin.mdcclient.lib.enumerations.RMSerializeEnum;

import java.util.Enumeration;
import java.util.Hashtable;

public class ActiveRecordManagerHelper extends SDCardHelper
{
	public final static int NUM_OF_ELEMENTS = 0; 	
	
	public ActiveRecordManagerHelper(final MainAnchorPoint anchor)
	{
		this(anchor, MainAnchorPoint.getExternalSerial(),MainAnchorPoint.getSerializedFileName());
	}
	
	public ActiveRecordManagerHelper(final MainAnchorPoint anchor,final String filepath,final String filename)
	{
		super(anchor,filepath,filename,RMSerializeEnum.TYPE_ACTIVE,(char)0x04,NUM_OF_ELEMENTS);
	}

	public boolean write(final Hashtable<Integer, ManifestUnitOfWorkDO> hash, final boolean maintainHistory)
	{
		// The delete runs before the empty check, so writing an empty table leaves no file behind
		// and still reports success.
		delete();
		if(hash.size() < 1)
		{
			return true;
		}
		final StringBuffer sb = new StringBuffer();
		
		final Enumeration<ManifestUnitOfWorkDO> muws = hash.elements();
		
		// For two units A and B the stored text is "true", 0x04, A, 0x04, B, which is why getHash
		// treats slot 0 as the flag.
		sb.append("" + maintainHistory);
		//append history flag
		while(muws.hasMoreElements())
		{
			sb.append((char)0x04);
			sb.append(muws.nextElement().getProtocolStringForStorage());
			
		}
				
		return write(sb.toString());
	}
	
	
	public Hashtable<Integer, ManifestUnitOfWorkDO> getHash(final boolean maintainHistory)
	{
		final String[] arr = read();
		if(arr == null || arr.length <= 1)		// the first element is the history flag, so there must be at least one more
		{
			return null;
		}
		final Hashtable<Integer, ManifestUnitOfWorkDO> ret = new Hashtable<Integer, ManifestUnitOfWorkDO>(arr.length);
		
		
		
		for(int i=0; i< arr.length; i++)
		{
			ManifestUnitOfWorkDO muw;
			try {

				if (i == 0) { // Skip the first record (history flag)
					continue;
				}
					
				muw = new ManifestUnitOfWorkDO(arr[i],m_AnchorPt);

			} catch (WirelessClientException rmmce) {
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
					RMLogger.getInstance().log(this, "Error when attempting to read Hashtable.", RMLogger.DEBUG_CAT_ERROR);
				}
				rmmce.printStackTrace();
				// A single record that fails to parse discards the whole table; the caller gets
				// null, not a partial table.
				return null;
			}
			
			
			// Units that share a key collapse into one entry, and the later record wins.
			ret.put(muw.getMUWKey(), muw);
		}
		
		return ret;
	}
}
