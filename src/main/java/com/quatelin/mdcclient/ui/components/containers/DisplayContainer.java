package com.quatelin.mdcclient.ui.components.containers;

/**
 * All UIController-managed Containers must extend this class so we can
 * cleanly manage Containers.
 *
 */
public abstract class DisplayContainer extends BaseContainer {

    /**
     * Subclasses supply the show and dismiss steps and a title. onDismiss hands back another
     * DisplayContainer.
     */
    public abstract DisplayContainer onDismiss();

    public abstract void show();

    public abstract void dismiss();

    public abstract String getTitle();
}
