/*
 * Callback for an Android result; resultCode comes before requestCode here.
 */
package com.quatelin.mdcclient.lib.interfaces;

import android.content.Intent;

public interface AndroidResultReceiver
{
	void receive(int resultCode, int requestCode, Intent data);
}
