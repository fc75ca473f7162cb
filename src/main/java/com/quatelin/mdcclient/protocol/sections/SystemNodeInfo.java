package com.quatelin.mdcclient.protocol.sections;

import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.permanentstorage.ConfigData;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;

public class SystemNodeInfo extends BaseInfo {

	/**
	 * protected static final int FIELD_VERSION - The enumeration for which field in the system node message carries the version of this software that is communicating.
	 */
	protected static final int FIELD_VERSION = 0;
	/**
	 * protected static final int FIELD_MINOR_PROT - The enumeration for which field in the system node message carries the minor protocol version this software supports.
	 */
	protected static final int FIELD_MINOR_PROT = 2;
	/**
	 * protected static final int FIELD_MAJOR_PROT - The enumeration for which field in the system node message carries the major protocol version this software supports.
	 */
	protected static final int FIELD_MAJOR_PROT = 1;	
	/**
	 * protected static final int FIELD_STRUCTURE_TYPE - The enumeration for which field in the system node message carries the detailed structure type this message contains.
	 */
	protected static final int FIELD_STRUCTURE_TYPE = 3;

	/**
	 * protected int m_NodeType - The type of node this is.
	 */
	protected int m_NodeType = 0;
	/**
	 * protected String m_VersionString - The version string itself.
	 */
	protected String m_VersionString = "";
	/**
	 * protected int m_MinorProtocolVersion - The minor protocol version this software supports.
	 */
	protected int m_MinorProtocolVersion = 0;
	/**
	 * protected int m_MajorProtocolVersion - The major protocol version this software supports.
	 */
	protected int m_MajorProtocolVersion = 0;
	/**
	 * protected int m_StructureType - The type of detailed structure data this message contains.
	 */
	protected int m_StructureType = 0;
	
	/**
	 * The main constructor for the SystemNodeInfo which takes an already split info section in the system node message and parses the data into the attributes for this class.
	 * @param infoSection The info portion of the system node message.
	 * @param nodeType The type of node this is, represented as an integer value.
	 */
	public SystemNodeInfo(final String infoSection, final int nodeType) {
		try {
			// Split the fields into their proper places...
			String[] sections = StringHelpers.split(infoSection, MessageFormatter.FSP_InfoSecFieldSep, false);		
			// Set up attributes as appropriate:
			m_NodeType = nodeType;
			m_StructureType = Integer.parseInt(sections[FIELD_STRUCTURE_TYPE]);
			m_VersionString = sections[FIELD_VERSION];
			m_MajorProtocolVersion = Integer.parseInt(sections[FIELD_MAJOR_PROT]);
			m_MinorProtocolVersion = Integer.parseInt(sections[FIELD_MINOR_PROT]);
		} catch (NumberFormatException nfe) {
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
				RMLogger.getInstance().log(this, "Unable to parse integer - " + infoSection + "\n" + UsefulTools.getExceptionStackTrace(nfe), RMLogger.DEBUG_CAT_ERROR);
			}
		} catch (Exception e) {
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
				RMLogger.getInstance().log(this, "Parsing System Node message - " + infoSection + "\n" + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
			}
		}
	}

	/**
	 * Constructor for direct use by a client.
	 * @param structureType The type of structure this instance's detailed structure will hold.
	 */
	public SystemNodeInfo(final int structureType) {
		this(HeaderInfo.rmmobileFlagBit, structureType, ConfigData.getAppVersionNum(), "1", "22");
	}
	
	/**
	 * The main constructor for this class, which takes all of the required fields for the class and sets them as attributes:
	 * @param nodeType	The type of node this is.
	 * @param structureType The type of detailed structure which follows this info structure in the system node message.
	 * @param versionString	The version string for this software.
	 * @param majorProtocolVersion	The major protocol version of the protocol spec.
	 * @param minorProtocolVersion	The minor protocol version of the protocol spec.
	 */
	private SystemNodeInfo(final int nodeType, final int structureType, final String versionString, final String majorProtocolVersion, final String minorProtocolVersion) {
		try {
		m_NodeType = nodeType;
		m_VersionString = versionString;
		m_MajorProtocolVersion = Integer.parseInt(majorProtocolVersion);
		m_MinorProtocolVersion = Integer.parseInt(minorProtocolVersion);	
		m_StructureType = structureType;
		} catch (NumberFormatException nfe) {
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
				RMLogger.getInstance().log(this, "Unable to parse integer:\n" + UsefulTools.getExceptionStackTrace(nfe), RMLogger.DEBUG_CAT_ERROR);
			}
		}
	}
	/**
	 * Accessor to get the node type from this system node info message.
	 * @return int The node type represented by this info structure.
	 */
	public int getNodeType() {
		return m_NodeType;
	}
	
	/**
	 * Accessor to get the structure type from this system node message, which was set during the instantiation of this instance.
	 * @return int The structure type for the structure contained in this system node message.  This is one of the TYPE_XXX field values from each of the implementing subclasses of AbstractSystemNodeStructureInfo.
	 */
	public int getStructureType() {
		return m_StructureType;
	}

	@Override
	public String formatProtocolSection() {
		StringBuffer buf = new StringBuffer();
		buf.append(m_VersionString);
		buf.append(MessageFormatter.FSP_InfoSecFieldSep);
		buf.append(m_MajorProtocolVersion);
		buf.append(MessageFormatter.FSP_InfoSecFieldSep);
		buf.append(m_MinorProtocolVersion);
		buf.append(MessageFormatter.FSP_InfoSecFieldSep);
		buf.append(m_StructureType); 
		return buf.toString();
	}	
}
