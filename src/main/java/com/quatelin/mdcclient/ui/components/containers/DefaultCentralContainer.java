package com.quatelin.mdcclient.ui.components.containers;

/**
 * A skeleton Container for the middle panel of our whole UI.  Blank by default,
 * since it's the caller's responsibility to add Components.
 *
 */
public class DefaultCentralContainer extends CentralContainer {

    /**
     * The implicit super() call already applies the central layout, width and vertical scrolling.
     * build() adds nothing on top of that.
     */
    public DefaultCentralContainer() {
    }

    /**
     * This is a blank implementation of this type of Container.  It's up to
     * extending classes to implement whatever is needed.
     */
    public void build() {

    }
}
