/*
 * Listener for mail message changes; the int constants ADD, DEL, READ and UNREAD (0 to 3) name the
 * action values passed with each message.
 */
package com.quatelin.mdcclient.lib.interfaces;

import com.quatelin.mdcclient.permanentstorage.mailmessages.AbstractMailMessageDO;

public interface MailStoreChangedListener
{
	int ADD = 0;
	int DEL = 1;
	int READ = 2;
	int UNREAD = 3;

	void onMailStoreChanged(AbstractMailMessageDO messageDO, int action);
	void onMailItemUpdated(AbstractMailMessageDO messageDO, int action);
}
