/*
 * Keeps typed byte records in one settings file, guarded by a CRC32 checksum, behind a single
 * shared instance. setFile points the instance at a path, and if no regular file is there,
 * createFile writes a fresh file holding only the header entry. Every change rewrites the whole
 * file. appendEntry reads all entries, adds the new one at the end and hands the result to write,
 * which puts a new checksum in front. removeEntry writes the kept entries to a ".tmp" sibling and
 * swaps it in. The path and stream fields are shared state, so setFile must come before any read
 * or write, and read, write and the stream helpers are synchronized on the instance.
 */
package com.quatelin.mdcclient.lib.utils;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.enumerations.RMSerializeEnum;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Date;

//
// File layout:
//
// 1. CRC32 checksum of everything after it, as hex text of CHECKSUM_LENGTH bytes.
//
// 2. then a sequence of entries, each made of
//    - the entry type as hex text of ENTRY_TYPE_SIZE bytes,
//    - the data length as hex text of ENTRY_LENGTH_SIZE bytes,
//    - that many bytes of data (ending with a newline).
//
// The first entry (type 1) is a header holding the eye catcher, the file name,
// the format version, the creation time in milliseconds and the flags in hex.
//

public class RMSerialize {

	private static final int	    VER_MINOR = 0; // minor version
	private static final int	    VER_MAJOR = 1; // major version

	/**
	 * Created lazily by getInstance; setFile returns this same object so calls can be chained.
	 */
	private static RMSerialize m_Instance = null;

    /**
     * Written by createFile as the first text line of the header data.
     */
    private static final String EYE_CATCHER = "RMMOBILE_SAVED_SETTINGS_FILE";
	/**
	 * read takes exactly this many bytes from the start of the file and parses them as hex by
	 * prefixing "#" for Long.decode.
	 */
	private static final int	CHECKSUM_LENGTH = 16; // *bytes* of checksum
    /**
     * Type and length are fixed-width fields. read consumes exactly ENTRY_TYPE_SIZE and then
     * ENTRY_LENGTH_SIZE bytes and parses each as hex, so the padded hex strings from createEntry
     * must come out at these widths.
     */
    private static final int    ENTRY_LENGTH_SIZE = 8;
    private static final int    ENTRY_TYPE_SIZE = 8;

	/**
	 * Every stream opens this path. removeEntry briefly points it at a ".tmp" sibling so that
	 * write goes there, then restores it.
	 */
	private String	     m_fullPath = "";
	/**
	 * Written into the header only; it plays no part in locating the file.
	 */
	private String       m_fileName = "";

	/**
	 * Opened anew by each read call, then closed and set to null in its finally block.
	 */
	private BufferedInputStream
							m_inputStream;
	/**
	 * Opened anew by each write call, then flushed, closed and set to null in its finally block.
	 */
	private BufferedOutputStream
							m_outputStream;

	/**
	 * Written into the header as padded hex; nothing in this class changes it from 0.
	 */
	private long			m_flags = 0;

	
	private RMSerialize (MainAnchorPoint anchor) {
	}

	
	/**
	 * The static lock ensures only one instance is built, and the anchor is fetched only on the
	 * first call.
	 */
	public static synchronized RMSerialize getInstance() {
		
		if (m_Instance == null) {
			m_Instance = new RMSerialize (MainAnchorPoint.getAnchor());
		}
		
		return m_Instance;
	}


	/**
	 * Stores both names. An existing regular file is kept as it is and not validated here;
	 * otherwise createFile is asked to build one. Returns the shared instance for chaining.
	 */
	public synchronized RMSerialize setFile (String fullPath, String fileName) {
		
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
			RMLogger.getInstance().log(this, "setFile: fullPath='" + fullPath + "'; filename='" + fileName + "'", RMLogger.DEBUG_CAT_FLOW);
		}
		
		m_fullPath = fullPath;
		m_fileName = fileName;
		
		File file = new File (m_fullPath);
		
		if (file.isFile() == false) {
			
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
				RMLogger.getInstance().log(this, "File not found: " + m_fullPath + ".", RMLogger.DEBUG_CAT_FLOW);				
			}
			
			createFile ();
		}
		
		return m_Instance;
	}

	
	/**
	 * Resets the file at m_fullPath to a single header entry, so any entries already there are
	 * lost; returns false when the path cannot be opened.
	 */
	private boolean createFile () {
		
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
			RMLogger.getInstance().log(this, "Creating file " + m_fullPath + ".", RMLogger.DEBUG_CAT_FLOW);
		}
		
		Date now = new Date ();
		// Creation time goes into the header as milliseconds since the epoch, e.g. "created 1000"
		// for a clock reading of 1000 ms.
		long ts = now.getTime();
		
		// With VER_MAJOR 1 and VER_MINOR 0 this writes "version 1.0".
		String base = "\n" + EYE_CATCHER + "\n" +
			   		  m_fileName + "\n" +
		   		  	  "version " + VER_MAJOR + '.' + VER_MINOR + "\n" + // major.minor
			          "created " + ts + '\n' +
		   		  	  UsefulTools.convertLongToPaddedHexString (m_flags) + '\n';

		
        RandomAccessFile rfile;
        
		try {
			// Opening with "rw" creates the file if none exists, and setLength empties it. appendEntry
			// then reads it as empty and writes the header as the only entry. The RandomAccessFile
			// itself is only truncated, never written to.
			rfile = new RandomAccessFile (m_fullPath, "rw");
			rfile.setLength (0);
			// The emptied file reads as empty rather than null, so appendEntry does not call back
			// into createFile a second time.
			appendEntry (RMSerializeEnum.TYPE_HEADER, base.getBytes());
			rfile.close ();
		} 
		
		catch (FileNotFoundException fnfe) {
			// RandomAccessFile throws this when the path cannot be opened for read and write, for
			// example when it is a directory; the caller then gets false.
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
				RMLogger.getInstance().log(this, "Creating file " + m_fullPath + " failed:", RMLogger.DEBUG_CAT_ERROR);

			}
			fnfe.printStackTrace ();
			return false;
		}
		
		catch (IOException ioe) {
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0) {
				RMLogger.getInstance().log(this, "Created file " + m_fullPath + " failed to close properly:\n" + UsefulTools.getExceptionStackTrace(ioe), RMLogger.DEBUG_CAT_WARN);	
			}
		}		

		return true;
	}	

	
	/**
	 * Adds one entry after all existing ones and rewrites the whole file with a fresh checksum.
	 * Duplicates are not checked: appending a type twice leaves two entries, and readEntry returns
	 * the earlier one.
	 */
	public synchronized boolean appendEntry (int type, byte[] message) {

		byte[] data = createEntry(type, message);
	
		// The type argument does not change the result, because gettingWholeFile makes read return
		// every entry as stored.
		byte [] contents = read (type, false, true);
		
		if (contents == null) {
			
			// A null read covers a missing file, an I/O error or a checksum mismatch. In each case
			// createFile resets the file to its header, so entries that failed the check are gone
			// before the new one is added.
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
				RMLogger.getInstance().log(this, "Read returned null.", RMLogger.DEBUG_CAT_FLOW);
			}
			
			createFile ();

			contents = read (type, false, true);

			// Still null after a reset means the file cannot be opened or read at all.
			if (contents == null) {
				return false;
			}
		}
		
		boolean success;
		
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
			RMLogger.getInstance().log(this, "writing entry type: " + type, RMLogger.DEBUG_CAT_FLOW);
		}

		
		// write prepends the checksum of exactly these bytes, which matches what read recomputes
		// over its pieces.
		success = write (UsefulTools.concatenateBuffer(contents, data));

		
		if (success) {
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
				RMLogger.getInstance().log(this, "successfully wrote type: " + type, RMLogger.DEBUG_CAT_FLOW);
			}
		}
		
		else {
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0) {
				RMLogger.getInstance().log(this, "failed to write type: " + type, RMLogger.DEBUG_CAT_WARN);
			}				
		}
 
		return success;
	}

	
	/**
	 * Builds the type field, the length field and then the data with a newline added. Example: the
	 * 3-byte message "abc" becomes "abc\n", so the length field encodes 4. The newline is counted,
	 * so readers get it back as the last data byte.
	 */
	private byte[] createEntry (int type, byte[] message) {

		String typeStr = UsefulTools.convertIntToPaddedHexString (type);
		
		byte[] newmessage = "\n".getBytes();		
		newmessage = UsefulTools.concatenateBuffer(message, newmessage);

		String length = UsefulTools.convertIntToPaddedHexString (newmessage.length);
		
		byte[] tmp = (typeStr + length).getBytes();
		newmessage = UsefulTools.concatenateBuffer(tmp, newmessage);
		
		return newmessage;
	}
	
	
	//
	// Read either for the entry type, or the entire file. If we ask specifically for
	// the type, we still need to search through the entire file to get a checksum of its
	// contents.
	//
	private synchronized byte[] read (int type, boolean remove, boolean gettingWholeFile) {

        // Three results are built in one pass. pieces collects every entry as stored, for the
        // checksum and for whole-file reads. ret holds either the first matching entry's data or,
        // when removing, the entries that are kept. Null means the file could not be opened or
        // read, or, outside removal, that the checksum did not match.
        byte[] chk = new byte[CHECKSUM_LENGTH];
        byte[] entryType = new byte[ENTRY_TYPE_SIZE];
        byte[] ret = new byte[0];
        byte[] pieces = new byte[0];

		if (openInputStream() == false) {
			return null;
		}
			
		try {
			
			// read returns -1 only at end of stream, so an empty file goes straight to the
			// empty-file branch and yields an empty array.
			if (m_inputStream.read (chk) >= 0) {
				
					
				// Each pass consumes one entry; the loop ends when no type field is left to read.
				while (m_inputStream.read (entryType) >= 0) {
					
					byte[] entryLength = new byte[ENTRY_LENGTH_SIZE];
					
					// read length
					m_inputStream.read (entryLength);
					// The "#" prefix makes Integer.decode read the text as hex, e.g. length text
					// "0000001A" decodes to 26.
					String eLength = "#" + new String(entryLength, MainAnchorPoint.getCharset());
				
					// allocate the correct amount of space and read that much to the end of the 
					// stream
					byte[] tmp = new byte [Integer.decode(eLength)];
					m_inputStream.read (tmp);
																				
					String eType = "#" + new String(entryType, MainAnchorPoint.getCharset());
					
					// Every entry goes into pieces whether it matches or not, because the checksum
					// covers all entries.
					pieces = UsefulTools.concatenateBuffer(pieces, entryType);
					pieces = UsefulTools.concatenateBuffer(pieces, entryLength);
					pieces = UsefulTools.concatenateBuffer(pieces, tmp);
					
					int entryTypeValue = Integer.decode(eType);
					
					if (remove == false) {
                    
                        // An entry matches when all of its type bits are set in type; for example,
                        // entry type 2 matches a request for 3, but entry type 3 does not match a
                        // request for 2. Once ret holds data, later matches are skipped, so the
                        // first one wins.
                        if ((entryTypeValue & type) != entryTypeValue || ret.length != 0) {
                            
                            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
                                RMLogger.getInstance().log(this, "Reading file " + m_fullPath + " expected type " + type + " but current type is " + entryTypeValue, RMLogger.DEBUG_CAT_FLOW);
                            }
                            
                            continue;
                        }
                        
                        ret = tmp;
                        
                        if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
                            RMLogger.getInstance().log(this, "Reading file " + m_fullPath + " got byte array for expected type " + type, RMLogger.DEBUG_CAT_FLOW);
                        }
                        
                    }
                    
                    else { // remove
                        
                        // Removal uses the same bit test. Matching entries are dropped, and all
                        // others are copied into ret with their type and length fields, so ret
                        // becomes a file body without a checksum.
                        if ((entryTypeValue & type) != entryTypeValue) {
                            
                            int blen = entryType.length + entryLength.length + tmp.length + ret.length;
                            byte[] _tmp = new byte [blen];
                            
                            if (ret.length > 0) {
                                java.lang.System.arraycopy (ret, 0, _tmp, 0, ret.length);
                            }
                            
                            java.lang.System.arraycopy (entryType, 0, _tmp, ret.length, entryType.length);
                            java.lang.System.arraycopy (entryLength, 0, _tmp, ret.length+entryType.length, entryLength.length);
                            java.lang.System.arraycopy (tmp, 0, _tmp, ret.length+entryType.length+entryLength.length, tmp.length);
                            
                            ret = _tmp;
                            
                            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
                                RMLogger.getInstance().log(this, "Reading file " + m_fullPath + " removing type " + type + " but current type is " + entryTypeValue, RMLogger.DEBUG_CAT_FLOW);
                            }
                            
                        }
                        
                        else {
                            
                            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
                                RMLogger.getInstance().log(this, "Reading file " + m_fullPath + " removing type " + type, RMLogger.DEBUG_CAT_FLOW);
                            }
                            
                        }
                        
                    }
				} // end while		
				
			}
			else {
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
					RMLogger.getInstance().log(this, "Reading file " + m_fullPath + " got empty file", RMLogger.DEBUG_CAT_FLOW);
				}

				return ret;
			}
			
		} catch (IOException ioe) {
			
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
				RMLogger.getInstance().log(this, "Reading file " + m_fullPath + " threw IOException: " + ioe.getMessage(), RMLogger.DEBUG_CAT_ERROR);
			}
			
			ioe.printStackTrace ();
			
			return null;
		}
		
		finally {
			closeInputStream ();
		}
	
		
		// Removal returns the kept entries without comparing the checksum.
		if (remove == true) {
			return ret;
		}
		
	
		// Stays -1 when the stored text cannot be parsed, and is then compared against the
		// computed value like any other.
		long checksum = -1;

		try {
			checksum = Long.decode("#" + new String (chk, MainAnchorPoint.getCharset()));
		}
		
		catch (NumberFormatException nfe) {
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
				RMLogger.getInstance().log(this, "long failed to decode string", RMLogger.DEBUG_CAT_ERROR);
			}
			nfe.printStackTrace();
		}
		
		catch (UnsupportedEncodingException uee) {
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
				RMLogger.getInstance().log(this, "failed to create string from buffer and charset", RMLogger.DEBUG_CAT_ERROR);
			}
			uee.printStackTrace ();
		}

		// Computed over the entries only, as write does, so the checksum field never covers
		// itself.
		long actual = CRC32.calculateCRC32 (pieces); 
		
		if (checksum != actual) {
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
				RMLogger.getInstance().log(this, "Checksum does not match '"+checksum+"' != '"+actual+"'", RMLogger.DEBUG_CAT_ERROR);
			}
			
			return null;
		}

		// appendEntry uses this form to get every entry back.
		if (gettingWholeFile == true) {
			return pieces;
		}
		
		return ret;
	}
	
	
	/**
	 * Reads the file once per requested type, and each pass checks the checksum again. A slot is
	 * null where that read failed and an empty array where no entry matched.
	 */
	public byte[][] readTypes (int[] types) {
		
		byte[][] ret = new byte [types.length][];
		
		for (int i = 0; i < types.length; i++) {
			ret[i] = read (types[i], false, false);
		}
	
		return ret;
	}

	
	/**
	 * Returns the data of the first entry whose type bits are all set in type, trailing newline
	 * included; empty if none matches, null on a read or checksum failure.
	 */
	public byte[] readEntry (int type) {
		
		return read (type, false, false);
	}

	/**
	 * Drops every matching entry by writing the rest with a new checksum to a ".tmp" sibling,
	 * deleting the original and renaming the temp file over it. Returns false when the write, the
	 * delete or the rename fails. Between the delete and the rename, no file exists at the path.
	 */
	public synchronized boolean removeEntry (int type) {
		
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
			RMLogger.getInstance().log(this, "removing entry type: " + type, RMLogger.DEBUG_CAT_FLOW);
		}
		
		boolean success;
		byte[] contents = read (type, true, false);
					
		if (contents == null) {

			// no point in failing here, if it wasn't there, it is now gone...
			return true;
		}
		
		String tmp = m_fullPath;
		
		// write always targets m_fullPath, so the path is swapped before writing and restored
		// right after, ahead of any return.
		m_fullPath = m_fullPath + ".tmp";

		success = write (contents);
		
		// Built while the temp path is still set, so it refers to the ".tmp" file.
		File tmpFile = new File (m_fullPath);
		
		m_fullPath = tmp;

		if (success == false) {
			return false;
		}

		File realFile = new File (m_fullPath);
	
		if (realFile.delete() == false) {
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
				RMLogger.getInstance().log(this, "removeEntry failed to delete the original file", RMLogger.DEBUG_CAT_ERROR);
			}
			success = false;
		}
		
		else {

			if (tmpFile.renameTo(realFile) == false) {
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
					RMLogger.getInstance().log(this, "removeEntry failed to rename the temp file", RMLogger.DEBUG_CAT_ERROR);
				}
				success = false;
			}
			
			else {

				// After a successful rename, the temp path normally no longer exists; this removes
				// a leftover if one remains.
				if (tmpFile.exists()) {
				
					if (tmpFile.delete() == false) {
						if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
							RMLogger.getInstance().log(this, "removeEntry failed to delete the temp file", RMLogger.DEBUG_CAT_ERROR);
						}
						success = false;
					}
				}
			}
		}
		
		return success;		
	}

	
	/**
	 * Replaces the file's whole content with the padded hex CRC32 of contents followed by
	 * contents. Returns false if the file cannot be opened or the write throws.
	 */
	private synchronized boolean write (byte[] contents) {
		
		if (openOutputStream() == false) {
			return false;
		}
		
		// The checksum is taken over contents alone, before the prefix is added, so read can
		// compare it against its pieces.
		byte[] checksum = CRC32.getCRC32PaddedHexString (contents).getBytes();
		
		byte[] b = UsefulTools.concatenateBuffer(checksum, contents);
		
		boolean success = true;
		
		try {
			m_outputStream.write (b);
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
				RMLogger.getInstance().log (this, "Output stream successfully wrote data.", RMLogger.DEBUG_CAT_FLOW);
			}
		} 
		
		catch (IOException ioe) {
			
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
				RMLogger.getInstance().log(this, "Failed to open file " + m_fullPath + " for writing\n" + ioe.getMessage() + "\n" + UsefulTools.getExceptionStackTrace(ioe), RMLogger.DEBUG_CAT_ERROR);
			}
	
			success = false;
		}
	
		finally {
			closeOutputStream ();
		}
		
		return success;
	}
	
	
	/**
	 * Replaces m_inputStream with a new buffered stream on the current path; returns false when
	 * the file is missing or cannot be opened.
	 */
	private synchronized boolean openInputStream () {
		
		try {
			m_inputStream = new BufferedInputStream (new FileInputStream (m_fullPath));
		}
		
		catch (FileNotFoundException fnfe) {
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
				RMLogger.getInstance().log(this, "Failed to open file " + m_fullPath + " for reading.", RMLogger.DEBUG_CAT_ERROR);
			}
			fnfe.printStackTrace();
			
			return false;
		}
		
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
			RMLogger.getInstance().log(this, "Input stream is open and ready to read.", RMLogger.DEBUG_CAT_FLOW);
		}
		
		return true;
	}
	
	
	/**
	 * The field is set to null only after a successful close; when close throws, it keeps the
	 * stream and returns false.
	 */
	private synchronized boolean closeInputStream () {
		
		if (m_inputStream == null) {
			return true;
		}
		
		try {
			m_inputStream.close ();
		}
		
		catch (IOException ioe) {
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
				RMLogger.getInstance().log(this, "Failed to close file " + m_fullPath + " after reading.", RMLogger.DEBUG_CAT_ERROR);
			}
			
			ioe.printStackTrace();
			
			return false;
		}
		
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
			RMLogger.getInstance().log(this, "Input stream is closed and null.", RMLogger.DEBUG_CAT_FLOW);
		}
		
		m_inputStream  = null;
		
		return true;
	}
	
	
	/**
	 * FileOutputStream truncates an existing file to zero length as soon as it opens, before any
	 * bytes are written.
	 */
	private synchronized boolean openOutputStream () {
		
		try {
			m_outputStream = new BufferedOutputStream (new FileOutputStream (m_fullPath));
		} 
		
		catch (FileNotFoundException fnfe) {
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
				RMLogger.getInstance().log(this, "Failed to open file " + m_fullPath + " for writing.", RMLogger.DEBUG_CAT_ERROR);
			}

			fnfe.printStackTrace();
			
			return false;
		}
		
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
			RMLogger.getInstance().log(this, "Output stream is open and ready to write.", RMLogger.DEBUG_CAT_FLOW);
		}
				
		return true;
	}
	
	
	/**
	 * Flushes first and goes on to close even if the flush throws. Only a close failure returns
	 * false, and in that case the field stays set.
	 */
	private synchronized boolean closeOutputStream () {
		
		if (m_outputStream == null) {
			return true;
		}
		
		try {
			m_outputStream.flush ();
		}
		
		catch (IOException ioe) {
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0) {
				RMLogger.getInstance().log(this, "Failed to flush to file " + m_fullPath + " after writing.", RMLogger.DEBUG_CAT_WARN);		
			}
			
			ioe.printStackTrace();
			
		}
			
		try {			
			m_outputStream.close ();
		}
		
		catch (IOException ioe) {
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {	
				RMLogger.getInstance().log(this, "Failed to close file " + m_fullPath + " after writing.", RMLogger.DEBUG_CAT_ERROR);
			}

			ioe.printStackTrace();
			
			return false;
		}
		
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
			RMLogger.getInstance().log(this, "Output stream is closed and null.", RMLogger.DEBUG_CAT_FLOW);
		}
		
		m_outputStream = null;
		
		return true;
	}
	
}
