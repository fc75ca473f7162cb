/*
 * Receives the current pickup and dropoff AddressDO vectors when the MUW store changes.
 */
package com.quatelin.mdcclient.lib.interfaces;

import com.quatelin.mdcclient.lib.objects.AddressDO;

import java.util.Vector;

public interface MUWChangeListener
{
	void onMUWStoreChanged(Vector<AddressDO> muwPickups, Vector<AddressDO> muwDropoffs);
}
