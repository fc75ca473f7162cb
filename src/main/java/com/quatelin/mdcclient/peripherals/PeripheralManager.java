package com.quatelin.mdcclient.peripherals;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.objects.CommandDO;
import com.quatelin.mdcclient.protocol.messages.TargetMessage;

/**
 * Every method only logs, gated by logger flag bits, and no command reaches any device.
 */
public class PeripheralManager {

	/**
	 * i_AnchorPoint is not kept. The message is logged once per construction when bit 4 is set.
	 */
	public PeripheralManager(MainAnchorPoint i_AnchorPoint) {
		
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0) {
			RMLogger.getInstance().log(this, "PeripheralManager is not implemented in RMMobile.", RMLogger.DEBUG_CAT_WARN);
		}
	}
	
	public void forwardJ17Cmd(CommandDO i_Command) {
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0) {
			RMLogger.getInstance().log(this, "PeripheralManager is not implemented in RMMobile.", RMLogger.DEBUG_CAT_WARN);
		}
	}
	
	/**
	 * The argument is ignored.
	 */
	public void executeCmdAssociatedWithTarget(Object InitialTarget)
	{
		/**
		 * The PeripheralManager is not implemented in RMMobile.
		 **/
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
			RMLogger.getInstance().log(this, "PeripheralMgr is not implemented in RMMobile, neither should any 'peripherals' be connected to rmmobile right now.", RMLogger.DEBUG_CAT_FLOW);
		}
	}
	
	public void executeNowCommand(TargetMessage i_CommandTargetMessage)
	{
		/**The PeripheralManager is not implemented in RMMobile**/
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
			RMLogger.getInstance().log(this, "PeripheralMgr is not implemented in RMMobile, neither should any 'peripherals' be connected to rmmobile right now.", RMLogger.DEBUG_CAT_FLOW);
		}
	}
	
	/**
	 * Not implemented in RMMobile; only logs and returns null.
	 * @param i_ActiveTargets
	 * @param i_CurrentTarget
	 * @param i_CommandsForActiveTargets
	 * @param commandsExecuted 
	 * @return always null
	 */
	public CommandDO[] groupCommandsTogether(Object i_ActiveTargets,Object i_CurrentTarget, Object[] i_CommandsForActiveTargets, int commandsExecuted)
	{
		/**The PeripheralManager is not implemented in RMMobile**/
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0) {
			RMLogger.getInstance().log(this, "PeripheralManager is not implemented in RMMobile.", RMLogger.DEBUG_CAT_WARN);
		}
		return null;
	}
	
}
