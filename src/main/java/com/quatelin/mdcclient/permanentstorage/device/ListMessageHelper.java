/*
 * Reads a list message stored whole in the DLD serialized file, under the serialize type the
 * caller passes in. getListMessage returns the first element that read yields, or null when read
 * returns null.
 */
package com.quatelin.mdcclient.permanentstorage.device;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;

public class ListMessageHelper extends SDCardHelper
{
	public final static int NUM_OF_ELEMENTS = 0;		
	
	public ListMessageHelper(MainAnchorPoint anchor,int type)
	{
		this(anchor,MainAnchorPoint.getExternalSerialDLD(),MainAnchorPoint.getSerializedFileNameDLD(),type);
	}
	
	public ListMessageHelper(MainAnchorPoint anchor,String filepath,String filename,int type)
	{
		super(anchor, filepath, filename, type, (char)0x00, NUM_OF_ELEMENTS);
	}
	
	public String getListMessage()
	{
		String[] ret = super.read();
		if(ret == null)
		{
			return null;
		}
		return ret[0];
	}
}
