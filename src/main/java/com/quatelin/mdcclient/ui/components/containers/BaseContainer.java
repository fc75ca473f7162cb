/*
 * Abstract base for buildable LWUIT containers with two helpers: detaching this container from
 * whatever parent holds it, and setting the title of the form that contains it.
 */
package com.quatelin.mdcclient.ui.components.containers;

import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.interfaces.Buildable;
import com.sun.lwuit.Container;

public abstract class BaseContainer extends Container implements Buildable {

    public void removeFromParent() {
        if (null == getParent()) {
            return;
        }

        getParent().removeComponent(this);
    }

    /**
     * Easy method to set the form's title directly.
     *
     */
    public boolean setTitle( String title) {
        try {
            this.getComponentForm().setTitle(title);
            return true;
        } catch (Exception ex) {
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L) {
                RMLogger.getInstance().log( this, "failed to set screen title.  most likely this Component does not yet belong to a Form.", RMLogger.DEBUG_CAT_FLOW);
            }
            // Any failure, such as the null pointer raised when no form holds this container yet,
            // is logged under the flow flag and rethrown, so the method never returns false.
            throw new IllegalStateException( "tried to set title before assigning this Container to a Form.  please inform dev of this error.");
        }
    }
}
